/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService keeps download and cache records for the same tracks. A fixed
 * playlist is built in onCreate straight from resource arrays. An expandable one is loaded,
 * expanded and saved by Audio113940_PlaylistManager, which hands lists over through a static slot
 * and reports back with local broadcasts that PlaylistManagerReceiver turns into playlist swaps.
 * AudioServiceReceiver and a one-second progress runnable keep the transport bar, seek bar and
 * title in step with the service, and the track context menu adds info dialogs, sound-setting
 * permission flows, sharing and cache actions. onStart binds both services and registers the
 * receivers, and onStop undoes each of them; because the playlist and the service connection can
 * arrive in either order, bindPlaylistList and onServiceConnected each check for the other before
 * auto-playing.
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

public class Audio113940 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.TrackClickListener,
	PlaylistAdapter.TrackMenuListener,
	ContextMenuHelper.ContextMenuListener,
    ContextMenuHelper.ContextItemCallback
{
    private static boolean startupPending = true;
    /**
     * Mode string that isHelperEnabled hands to the shared static startup helper.
     */
    private static final String STARTUP_MODE = "none";
    private static AndromoActivity.ActivityHelper startupHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text passed to setTitleText, kept even when the title view is missing. updateControls
     * and AudioServiceReceiver compare it with the no_track string to decide whether fresh
     * now-playing text may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Transport bar background, set by applyColors only when it receives an accent other than -1.
     */
    private int backgroundColor;
    /**
     * Color for the active controls and time labels; applyThemeColors replaces this default from
     * the toolbar theme or from an explicit color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Dimmed color that applyThemeColors derives from accentColor; the shuffle and repeat
     * indicators use it while their mode is off and switch to accentColor when it is on.
     */
    private int tintColor = 0xdfffffff;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed on one
	 * side only makes onCreate fall back to defaults.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * Intent extra holding a track index to start automatically; onCreate reads it with -1 meaning
	 * none.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";


	/**
	 * Keys in the PREFS_NAME preference file; the values are enum constant names that
	 * getRepeatMode and getPlaylistMode parse back with valueOf.
	 */
	private static final String REPEAT_MODE_KEY             = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY           = "PLAYLIST_MODE";

	/**
	 * Keys in the activity's own preference file from getPreferences, written by savePosition;
	 * bindPlaylistList reads LIST_INDEX_KEY back to restore the list scroll.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String STATE_KEY = "playerState";

	/**
	 * Each constant serves three roles: the context-menu group of a sound entry, the mode stored
	 * in pendingPermissionRequest, and the permission request code matched in
	 * onRequestPermissionsResult. They must stay distinct from the groups 4, 6 and 11 to 19 that
	 * onContextItemSelected also switches on.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Gate both the adding of the ringtone, notification and alarm entries to the track context
	 * menu and their handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed gates the per-track share entry of the context menu; shareOptionEnabled decides
	 * whether the options menu keeps its share action.
	 */
	private boolean shareAllowed = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Track whose info is being fetched behind the progress dialog. It is set before
	 * showDialog(3), cleared when the result is shown or the fetch is cancelled, and parcelled
	 * into the saved state so a recreated activity still knows which track the pending fetch was
	 * for.
	 */
	AudioItem pendingItem;
	/**
	 * Registered in onStart only while null and unregistered and cleared in onStop, which keeps
	 * exactly one registration per started period.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Whether the playlist comes from the playlist manager rather than the resource arrays; it
	 * decides loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * URI that isNewPage treats as already seen; restored from saved state, and volatile so a
	 * write on one thread is seen by reads on another.
	 */
	volatile String lastBadPage;

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a startRefreshSpin call made while refreshItem did not exist yet;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The menu's refresh item, or null before the menu is built or when the item was removed.
	 */
	private MenuItem refreshItem;

	/**
	 * When true, the first track is played as soon as both the playlist and the service are
	 * available; onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Sound mode and track index carried across the asynchronous steps of the permission flow
	 * (rationale dialog, system permission prompt, write-settings screen); -1 in either means no
	 * request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	protected LinearLayoutManager layoutManager;
    /**
     * The list on screen; onServiceConnected may replace it with the service's own instance when
     * both describe the same playlist, so that index and state changes are shared.
     */
    private Playlist playlist;
    /**
     * Index handed to TrackLabels.getLabel when a share text comes out empty.
     */
    int currentTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Cached track title view. onStop and playTrack set it to null, which forces a fresh lookup
	 * and also tells updateControls to rewrite the title with the service's now-playing text.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Inflated content of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
	 * can read its scroll position.
	 */
	private View trackInfoView;

	/**
	 * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and it is saved so recreation keeps track of it.
	 */
	boolean showingTrackInfo;
	/**
	 * bindRequested is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStop unbinds when either is set, so a bind still waiting for its connection is
	 * undone too, and onStart binds only when both are clear.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
    /**
     * Null until onServiceConnected and again after onDestroy; every use checks it.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set by cacheConnection; cache actions fall back to startService intents for
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The running cache sync, if any; startPlaylistCacheTask cancels it before starting another,
	 * and onStop cancels it.
	 */
	private CacheSyncTask loadTask;
	private TrackInfoLoader cacheLoadTask;
	protected RecyclerView recyclerView;
    /**
     * Local, in-process broadcasts only; all three receivers registered in onStart go through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Visibility the next blink tick applies to the current-time label.
     */
    private boolean blinkVisible = false;

	/**
	 * Handler used to access the main thread, e.g. for posting runnables.
	 */
    private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate, -1 until then.
	 */
	private int displayRotation = -1;

    /**
     * Each tick applies blinkVisible to the current-time label and then flips it, so starting from
     * false the first three ticks give invisible, visible, invisible. startBlinking starts it for
     * a paused track; resetTimeDisplay and onDestroy stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

	//============================================================================================
	// Startup
	//============================================================================================

	@Override
	protected boolean isHelperEnabled()
	{
		// Delegates to the shared static helper with this activity's startup mode.
		return startupHelper.isEnabled(this, STARTUP_MODE);
	}

	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Audio113940_activity_title);
	}

	@Override
	protected void setContentLayout()
	{
		// The layout must contain a RecyclerView with id recycler, because onCreate uses it
		// without a null check, and may contain the music_controls stub.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isRootActivity() { return false; }

	/**
	 * Wires the transport controls and the list, restores saved state, then either builds the
	 * fixed playlist at once, starts an asynchronous load for an expandable one, or, when the
	 * manager is already busy, waits for its broadcast. Ads, display rotation and theme colors are
	 * set up last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio113940_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of being
			// given one by the stub.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// Same lazy lookup that updatePlayButtons repeats, so either can run first.
		if (playButton == null)
		{
			// Try to get the play button
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		// All transport buttons share onClick, which switches on the view id; a button absent from
		// the layout is simply not wired.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Lets the RecyclerView skip re-measuring itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// True when the restored state shows the info dialog open or a fetch in progress; it makes
		// the playlist load below pass a max age of 0.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = trackInfoPending;
			lastBadPage = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			// Restored so that preparing the progress dialog, which starts its fetch from
			// pendingItem, still has the track after recreation.
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Puts the previous title text back before any service state arrives.
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
		}
		else
		{
			trackInfoPending = false;
		}
		Intent intent = getIntent();
        if (intent != null)
        {
	        // -1 when the launching intent named no track; bindPlaylistList or onServiceConnected
	        // consumes it, whichever finds both the playlist and the service.
	        autoPlayIndex = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
	        intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        pendingAutoPlay = false;
        // While the manager is neither loading nor expanding, an expandable list is loaded asynchronously and a
        // fixed list is built right here from the resource arrays.
        if (!Audio113940_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio113940_track_types, R.array.Audio113940_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a fresh start accepts a saved playlist up to a day old,
                // while a recreation with the info dialog open or a fetch pending passes 0.
                // Example: rotating while the info dialog shows restores SHOWING_TRACK_INFO as
                // true, so maxAge becomes 0.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;

                loadPlaylist(maxAge);
            }
            else
            {
                // Path and id are the same ones expandPlaylist uses, with the id being this
                // class's name, so lists built either way carry the same path and id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio113940/playlist_254216_214224_113940";
                Playlist.PlaylistExpander loaded = builder.addTracks(this,
                 R.array.Audio113940_track_files,
                 R.array.Audio113940_track_titles,
                 R.array.Audio113940_track_descriptions,
                 R.array.Audio113940_track_types);
                // Modes come from the stored preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choices.
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = this.getClass().getName();
                playlist = loaded.build();
                bindPlaylistList();
            }
        }
        else
        {
            // The manager is still working, so no playlist is built here; it arrives later through
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED once onStart has registered the receiver. After
            // recreation the flags restored from the bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio113940_track_types, R.array.Audio113940_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio113940_PlaylistManager.isExpanding(this))
            {
	            // refreshItem does not exist yet, so this only sets startProgressWhenReady for
	            // onCreateOptionsMenu to replay.
	            startRefreshSpin();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdManager.showAd(this,
	     (LinearLayout) findViewById(R.id.contentAdLayout));
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
	    {
		    displayRotation = display.getRotation();
	    }
		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * When newColor is -1 the accent comes from the toolbar theme's text color, or stays as it was
	 * when no toolbar theme is set; any other value becomes the accent directly, so opaque white,
	 * which is -1 as an int, cannot be passed explicitly. tintColor then starts as the accent and
	 * is dimmed through the theme's inactive color. Play, pause, previous, next and the time and
	 * title labels get the accent, and shuffle and repeat get the tint until updateShuffleIcon and
	 * updateRepeatIcon recolor them for their mode.
	 */
	private void applyThemeColors(int newColor)
	{
		if (newColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = newColor;
		}

		tintColor = accentColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		// Update repeat indicator
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * The accentColor parameter shadows the field and becomes the transport bar background, while
	 * toolbarColor becomes the new accent for icons and labels; -1 for the first leaves the
	 * background alone and -1 for the second falls back to the theme.
	 */
	@Override
	protected void applyColors(int accentColor, int toolbarColor)
	{
		if (accentColor != -1)
		{
			backgroundColor = accentColor;

			// Change transport bar background
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(toolbarColor);
	}

    /**
     * Yields "audio_event" by lower-casing the activity type.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Starts and binds the cache service, binds the audio service unless a bind is already
	 * pending, registers the three local receivers if onStop cleared them, and paints the
	 * controls; until audioService connects, updateControls shows the no-track state.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
	    playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Skipped when a connection exists or is still pending, so repeated onStart calls do not
		// stack binds.
		if (!serviceBound && !bindRequested)
		{
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			// Actions the audio service broadcasts; AudioServiceReceiver ignores every one of them
			// unless the service is playing this playlist.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			// Outcome broadcasts of SetRingtoneService, which setSound starts.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			// Results the playlist manager can report for this activity's list;
			// PlaylistManagerReceiver switches on the action.
			IntentFilter filter = new IntentFilter(
			 "com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	    updateControls();
	}

	/**
	 * Only an expandable playlist is refreshed when the activity comes back: an EXPANDED status
	 * reruns the expansion and a SAVED status requests a reload with the one-day (86400000 ms) max
	 * age; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio113940_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long refreshInterval = 86400000L;
				loadPlaylist(refreshInterval);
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

	/**
	 * Stores the list scroll position and playback state while the views still exist, before the
	 * activity may be stopped or destroyed.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	public void refreshAds()
	{
		super.refreshAds();
		AdManager.showAd(this,
		 (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart: the cache binding, an expandable playlist save unless the manager is saving
	 * or expanding, the running cache sync, the audio binding and the three receivers. titleView
	 * and seekBar are cleared so the next updateControls looks them up again and the progress
	 * updater stops re-posting itself.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		unbindService(cacheConnection);
		cacheBound = false;
		// An expandable playlist is saved when the activity stops unless the manager reports it
		// saving or expanding.
		if ((playlistExpandable)
		&& (!Audio113940_PlaylistManager.isSavingOrExpanding(this)))
		{
		    savePlaylist();
		}
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		// Either flag means bindService was called, so unbind; both are reset so onStart binds
		// again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Receivers are set to null so onStart's null checks register them again.
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	/**
	 * Cancels any track info fetch and stops the blink timer's ticks before the activity goes
	 * away; audioService is dropped without unbinding here.
	 */
	@Override
	protected void onDestroy()
	{
	    if (infoTask != null)
	    {
	        infoTask.cancel(true);
	        infoTask = null;
	    }
	    pendingItem = null;
	    audioService = null;
	    if (blinkTimer != null)
	    {
	        blinkTimer.stop();
	    }
	    super.onDestroy();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes everything onCreate reads back; pendingItem goes in only when a fetch is pending, so
	 * a null on restore means none.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
		    outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadPage);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The live scroll offset is taken only while the dialog shows; otherwise the key is left
        // out and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null))
        {
	        final View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null)
	        {
		        trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
	        }
	    }
	    outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
	    outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
	    outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
	    outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
	    outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
	    outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
		outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Restoring is done in onCreate, which reads the same bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	//--------------------------------------------------------------------------------------------
	// Playlist Manager

	@Override
	protected String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Asks the playlist manager service to rebuild the list from the resource arrays and to save
	 * it under Audio113940_playlist.json when done. The result comes back as PLAYLIST_EXPANDED, or
	 * as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.action.EXPAND",
		 null, getApplicationContext(), Audio113940_PlaylistManager.class);
		// A playlist holding only path, modes and id, built with the same settings as the fixed
		// list in onCreate.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio113940/playlist_254216_214224_113940";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		// Stored in the manager's static slot before the EXPAND request is sent.
		Audio113940_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113940_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113940_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113940_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113940_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113940_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	/**
	 * Shows the current playlist, creating the adapter once and afterwards only swapping its list,
	 * then starts the cache sync and scrolls to the row savePosition stored. Auto-play follows
	 * only when both playlist and service exist; onServiceConnected runs the same check for the
	 * opposite arrival order.
	 */
	private void bindPlaylistList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio113940));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		startPlaylistCacheTask();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// 0 when savePosition has never run, which is the top of the list.
			int lastVisible = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(lastVisible);
			}
		}

		if ((playlist == null)
		||  (audioService == null))
		{
			return;
		}
		// A requested index plays only when the service is stopped, or paused on a different
		// playlist, so a paused track of this playlist is left to resume. Example: service paused
		// on this list with autoPlayIndex 4 plays nothing, and the index is still cleared so it is
		// not retried.
		if (autoPlayIndex >= 0)
		{
			boolean haveSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
	        if (audioService.isStopped()
	        || (audioService.isPaused() && !haveSamePlaylist))
	        {
		        playTrack(autoPlayIndex);
	        }
			autoPlayIndex = -1;
		}
		else if (pendingAutoPlay)
		{
			// Same condition for the first-track request.
			boolean haveSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
	        if (audioService.isStopped()
	        || (audioService.isPaused() && !haveSamePlaylist))
	        {
		        playTrack(0);
	        }
		}
		else
		{
			// Neither request is pending, so nothing below needs clearing.
			return;
		}
		pendingAutoPlay = false;
	}

	/**
	 * Negative numbers, such as RecyclerView.NO_POSITION, are ignored; otherwise the track plays
	 * and a Play event is recorded.
	 */
	@Override
	public void onTrackClicked(int trackNumber)
	{
		if (trackNumber < 0)
		{
			return;
		}

		playTrack(trackNumber);
		eventName();
	    getString(R.string.Audio113940_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113940");
	}

    /**
     * Moves the local cursor, then hands the whole playlist to the service and starts it with a
     * PLAY action carrying the index, from position 0 and with auto-resume off. The item is
     * fetched from the adapter to confirm the index exists; a null item returns before the service
     * is touched, though the local cursor has already moved.
     */
    private void playTrack(int trackNumber)
    {
        if (playlist != null)
        {
	        playlist.setCurrentIndex(trackNumber);
        }

	    // recyclerView must be set, which onCreate does from the layout.
	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    AudioItem item = adapter != null
                         ? adapter.getItem(trackNumber)
                         : null;
		if (item == null)
        {
            return;
        }
        if (audioService != null)
        {
	        audioService.setPlaylist(playlist);
	        audioService.startPosition = 0;
	        audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackNumber);
            startService(intent);
		    // Cleared so updateControls rewrites the title with the new now-playing text.
		    titleView = null;
			// If the connection was lost, rebind with the same intent and let onServiceConnected
			// refresh the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
        }
    }

	//--------------------------------------------------------------------------------------------
	// Settings

	private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
	/**
	 * A named preference file, separate from the per-activity file from getPreferences that
	 * savePosition writes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, stores its name, and
	 * shows message only when it is non-empty; the menu passes null and the indicator button
	 * passes a text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Set the current mode
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		// Show a toast, if supplied
		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	/**
	 * The local list is reshuffled each time SHUFFLE is chosen. The service's list is shuffled
	 * too, except when hasSameOrder reports it already has the local list's order, so a list
	 * already matching is not shuffled a second time. The mode is stored and, with a non-empty
	 * message, announced in a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// Update the selected list mode
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Set the service's current mode
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null)
				|| (servicePlaylist.hasSameOrder(playlist) == false))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		// Show a toast, if supplied
		if (message != null)
		{
			if (message.length() > 0)
			{
				showToast(message);
			}
		}
	}

	/**
	 * Enum.valueOf throws on a stored name that matches no constant rather than returning null, so
	 * the fallbacks below run only when getPrefs returns null; they prefer the playlist's mode,
	 * then the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Stores the first fully visible row together with the playlist's playback state name and
	 * current index in the activity's own preference file; bindPlaylistList scrolls back to the
	 * stored row.
	 */
	private void savePosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		// Remember the current position
		int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION (-1) comes back when no row is completely visible, for example with an empty
		// list.
		if (lastVisible == RecyclerView.NO_POSITION)
		{
			lastVisible = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX_KEY, lastVisible);
				if (playlist != null)
				{
					editor.putString(STATE_KEY, playlist.playbackState.name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

    //--------------------------------------------------------------------------------------------
	// Options and context menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the audio menu, then keeps or removes the share and refresh items by their
		// flags; refresh is remembered in refreshItem so the spinner can be started and stopped
		// later.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled)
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
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Replays a spinner request made before the menu existed, such as the one onCreate
			// queues while the manager is expanding.
			if (startProgressWhenReady)
			{
				startRefreshSpin();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs before each display, so the checked shuffle and repeat entries follow the stored modes.
	 * Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem prepareShuffle = menu.findItem(R.id.shuffle_mode);
		if (prepareShuffle != null)
		{
			SubMenu submenu = prepareShuffle.getSubMenu();
			if (submenu != null)
			{
				int shuffleId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
				                ? R.id.shuffle_mode_off
				                : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(shuffleId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem prepareRepeat = menu.findItem(R.id.repeat_mode);
		if (prepareRepeat != null)
		{
			SubMenu submenu = prepareRepeat.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}
				MenuItem item = submenu.findItem(repeatId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled decides whether super also receives the item. Repeat entries are applied and handled
	 * only when a playlist exists, and the shuffle entries apply their mode yet report unhandled,
	 * so super also gets them. Share builds its text from the service's now-playing text and
	 * remote URI, or else from the playlist's current track, with a label for currentTrackIndex as
	 * the last resort.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean handled = true;
		switch (id)
		{
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.refresh:
			savePosition();
			expandPlaylist();
			eventName();
			getString(R.string.Audio113940_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio113940");
			Analytics.trackEvent("Audio", "Refresh", null);
			break;

		case R.id.share:
			// Example: the service plays a remote item whose now-playing text is "Psalm 1", so
			// shareText becomes the listening_to text filled with "Psalm 1", then a space and the
			// item's URI. The no_track text is never shared.
			String shareText = "";
			if ((audioService != null)
			&&  (audioService.hasTrack()))
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if ((nowPlayingText != null)
				&&  (nowPlayingText.length() > 0)
				&&  (nowPlayingText.equals(getString(R.string.no_track)) == false))
				{
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			}
			else if ((playlist != null)
			&&       (playlist.getCurrentIndex() != -1))
			{
				AudioItem currentItem = playlist.getCurrentItem();
				shareText = describeTrack(currentItem);
			}
			if (shareText.length() == 0)
			{
				int index = currentTrackIndex;
				shareText = getString(R.string.listening_to,
				 TrackLabels.getLabel(this, index));
			}
			Intent shareIntent =
			new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;

		// Sends the service's stop action; nothing happens before the service connects.
		case R.id.stop:
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(service);
			}
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is connected and holds a playlist that isSameAs the one shown;
	 * most UI updates and service commands check it first.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry's group id names its action and its item id carries the track index, which
	 * onContextItemSelected reads back. Group 6 opens track info, 1 to 3 set sounds, 4 shares, and
	 * PlaylistAdapter.addCacheMenuItems adds the cache entries, told whether this row is the
	 * service's current track. The ringtone entry also needs a phone radio, and an invalid index
	 * adds nothing.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if ((playlist == null) || (playlist.isValidIndex(index) == false))
		{
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(SET_RINGTONE_PERMISSION_REQUEST, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(SET_NOTIFICATION_PERMISSION_REQUEST, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(SET_ALARM_PERMISSION_REQUEST, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		PlaylistAdapter.addCacheMenuItems(menu, index, item, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(index));

		if (shareAllowed)
		{
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Switches on the group id set when the menu was built and uses the item id as the track
	 * index. The sound groups check WRITE_SETTINGS first: when it is already allowed they go on to
	 * the storage permission, otherwise they open the write-settings flow, whose return continues
	 * in onActivityResult.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		// -1 is not a track index, so the item goes to super.
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		case SET_RINGTONE_PERMISSION_REQUEST:
			if (ringtoneAllowed)
			{
				if (canWriteSettings())
				{
					ensureWritePermission(SET_RINGTONE_PERMISSION_REQUEST, id);
				}
				else
				{
					ensureSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, id);
				}
			}
			break;

		case SET_NOTIFICATION_PERMISSION_REQUEST:
			if (notificationAllowed)
			{
				if (canWriteSettings())
				{
					ensureWritePermission(SET_NOTIFICATION_PERMISSION_REQUEST, id);
				}
				else
				{
					ensureSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, id);
				}
			}
			break;

		case SET_ALARM_PERMISSION_REQUEST:
			if (alarmAllowed)
			{
				if (canWriteSettings())
				{
					ensureWritePermission(SET_ALARM_PERMISSION_REQUEST, id);
				}
				else
				{
					ensureSettingsPermission(SET_ALARM_PERMISSION_REQUEST, id);
				}
			}
			break;

		// Shares one track's description; the text goes to ACTION_SEND only when the item exists.
		case 4:
			if (shareAllowed)
			{
				String shareText = "";
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(id);
					if (currentItem != null)
					{
						shareText = describeTrack(currentItem);
						shareIntent =
						new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						if (shareText.length() == 0)
						{
							int index = currentTrackIndex;
							shareText = getString(R.string.listening_to,
							 TrackLabels.getLabel(this, index));
						}
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this,
						 R.string.error_could_not_get_selected_item,
						 Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
					 R.string.error_no_playlist,
					 Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;

		// Marks the item pending and opens the progress dialog; onPrepareDialog(3) starts the
		// fetch and showTrackInfo later replaces the dialog with the result.
		case 6:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;

		// Groups not handled above are the cache entries added by
		// PlaylistAdapter.addCacheMenuItems.
		default:
			switch (item.getGroupId())
			{
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null)
					&&  (audioItem.isDownloadable())
					&& (audioItem.type.isLiveStream() == false))
					{
						// A fresh request code per call matters because flags without FLAG_UPDATE_CURRENT make
						// PendingIntent.getService hand back any existing PendingIntent whose
						// Intent is equal in action, data and component, and that comparison
						// ignores extras. Reusing a code could therefore start an older track's
						// TRACK_INDEX instead of this one.
						int requestCode = RequestCodes.next();
						// Builds the PLAY request the cache service fires after the download,
						// carrying the index, playlist id, manager prefix, title and a pending
						// LOAD request for the saved playlist file.
						Playlist cachePlaylist = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
						 null, this, AudioService.class);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (cachePlaylist != null)
						{
							serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
						 Audio113940_PlaylistManager.getActionPrefix());
						if ((title != null)
						&&  (title.isEmpty() == false))
						{
							serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}
						Intent loadIntent = Audio113940_PlaylistManager.createLoadIntent(this, "Audio113940_playlist.json");
						// The load request gets its own fresh request code for the same reason as
						// the play request. FLAG_IMMUTABLE keeps the holder of the PendingIntent
						// from filling in or changing its contents.
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
						 PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pendingIntent != null)
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD action with the same play request goes through
							// startService.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
								 null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							eventName();
							getString(R.string.Audio113940_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio113940");
						}
						else
						{
							Toast.makeText(this,
							 R.string.error_unable_to_start_audio_service,
							 Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Cache only, do not play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					// Items that are not downloadable and live streams are skipped without a
					// message.
					if ((audioItem != null)
					&&  (audioItem.isDownloadable())
					&& (audioItem.type.isLiveStream() == false))
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
							 null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;

			case 13:
				// Delete a cached item
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the track.
			case 14:
				playTrack(id);
				eventName();
				getString(R.string.Audio113940_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113940");
				break;

			case 15:
				playTrack(id);
				eventName();
				getString(R.string.Audio113940_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113940");
				break;

			case 16:
				// Pause playback
				if ((audioService != null)
				&&  (playlist != null)
				&&  (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
				{
					// Only the service's current track of this playlist can be paused or stopped
					// from its row.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent service = new Intent(audioService.getPauseAction(),
					 null, this, audioService.getClass());
					startService(service);
				}
				break;

			case 17:
				// Stop playback
				if ((audioService != null)
				&&  (playlist != null)
				&&  (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent service = new Intent(audioService.getStopAction(),
					 null, this, audioService.getClass());
					startService(service);
				}
				break;

			case 18:
				// Reset playback to beginning
				if ((audioService != null) && (playlist != null))
				{
					// The current track is rewound in the player and in its cache record; any
					// other track only has its stored progress cleared, which needs the cache
					// service. Example: resetting row 2 while row 5 plays leaves playback alone
					// and sets row 2's cached progress to 0.
					boolean positionChanged = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(id), 0);
						}
						positionChanged = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(id), 0);
						positionChanged = true;
					}
					if (positionChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the track's cached file, directly or through a DELETE action when the cache
			// service is not bound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
							 null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			default:
				handled = false;
				break;
			}
			break;
        }
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Forms the package: URI that the write-settings screen opens for this app.
	 */
	private static final String APP_PACKAGE_NAME = "com.dalvitix.dev3.englishaudiobible";

	/**
	 * Records the mode and index, then, if storage writing is not granted, either explains first
	 * in a dialog or requests at once with the mode as request code, and
	 * onRequestPermissionsResult finishes the job. With the permission already granted, setSound
	 * runs now and the pending state is cleared.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void ensureWritePermission(int mode, int itemIndex)
	{
		pendingPermissionRequest = mode;
		pendingTrackIndex = itemIndex;

		String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm))
			{
				// Show explanation
				String question = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
	                        case DialogInterface.BUTTON_POSITIVE:
	                        {
		                        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		                        ActivityCompat.requestPermissions(Audio113940.this, new String[] {perm}, pendingPermissionRequest);
	                        }
	                            break;

	                        case DialogInterface.BUTTON_NEGATIVE:
							default:
		                    {
			                    // Declining or dismissing drops the pending request so a later
			                    // result cannot act on it.
			                    pendingPermissionRequest = -1;
			                    pendingTrackIndex = -1;
		                    }
	                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
	                    pendingPermissionRequest = -1;
	                    pendingTrackIndex = -1;
	                }
                };
                showPermissionDialog(question, listener, cancelListener);
			}
			else
			{
				// Request permission
				String [] permissions = new String [] {perm};
				int requestCode = mode;
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
			return;
		}

		// Permission is granted
		switch (mode)
		{
		case SET_RINGTONE_PERMISSION_REQUEST:
			setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case SET_NOTIFICATION_PERMISSION_REQUEST:
			setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case SET_ALARM_PERMISSION_REQUEST:
			setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; a back press
	 * goes to cancelListener.
	 */
	private void showPermissionDialog(String question,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(question)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * An empty grantResults means the request was interrupted, which counts as a denial here. The
	 * pending mode and index are cleared after every result, granted or not, including codes
	 * handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults)
	{
		switch (requestCode)
		{
		case SET_RINGTONE_PERMISSION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case SET_NOTIFICATION_PERMISSION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case SET_ALARM_PERMISSION_REQUEST:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks before sending the user to the system's write-settings screen for this app; the
	 * screen's return reaches onActivityResult with request code 50, which resumes from the stored
	 * mode and index.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void ensureSettingsPermission(int mode, int itemIndex)
	{
		pendingPermissionRequest = mode;
		pendingTrackIndex = itemIndex;

        String question = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
	                case DialogInterface.BUTTON_POSITIVE:
	                {
		    	        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		                Uri packageUri = Uri.parse("package:" + APP_PACKAGE_NAME);
		    	        intent.setData(packageUri);
		    	        startActivityForResult(intent, 50);
	    	        }
		        break;

	                case DialogInterface.BUTTON_NEGATIVE:
					default:
		            {
		                pendingPermissionRequest = -1;
		                pendingTrackIndex = -1;
		            }
	                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(question, listener, cancelListener);
	}

	/**
	 * Below API 23 the WRITE_SETTINGS permission needs no runtime grant, so the answer is true;
	 * from 23 on Settings.System.canWrite reports the current grant.
	 */
	private boolean canWriteSettings()
	{
		int version = Build.VERSION.SDK_INT;
		if (version < 23)
		{
			return true;
		}

		boolean allow = Settings.System.canWrite(this);
		return allow;
	}

	//--------------------------------------------------------------------------------------------
	// Track info

    TrackInfoTask infoTask;
    /**
     * Texts shown by dialog 2, filled by showTrackInfo and saved across recreation; a null or
     * empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Ends a fetch: clears the task and pending item, then on the main thread replaces the
     * progress dialog with the info dialog. Metadata fills the stream section; artist, album and
     * year are always cleared, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result)
    {
	    infoTask = null;
	    pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);

			    	// A null result, or the shared ShoutcastMetadata.empty() instance (compared by
			    	// reference), shows only the title and leaves the stream statistics section
			    	// empty.
			    	if ((result == null)
                    ||  (result == ShoutcastMetadata.empty()))
			    	{
		                trackInfoTitle = item.title;
		                trackInfoShoutcast = "";
			    	}
			    	else
			    	{
                        // Example: title "Psalm 23" with song title "Morning" becomes "Psalm 23",
                        // two line separators, then "Morning".
                        String separator = System.getProperty("line.separator");
                        String station = result.getSongTitle();
			    		if (station.length() > 0)
			    		{
			                trackInfoTitle = item.title + separator + separator + station;
			    		}
			    		else
			    		{
			                trackInfoTitle = item.title;
			    		}

                        // Any non-zero status reads as online.
                        String status = result.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);
                        String cl = getString(R.string.metadata_current_listeners,
		                 result.currentListeners, result.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners,
		                 result.peakListeners);
                        String max = getString(R.string.metadata_max_listeners,
		                 result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
		                 result.bitrate);
		                // Five lines, one per statistic, joined with the platform line separator.
		                trackInfoShoutcast = status + separator +
		                                     cl + separator +
		                                     peak + separator +
		                                     max + separator +
		                                     bitrate;
			    	}
		            trackInfoArtist = "";
		            trackInfoAlbum = "";
		            trackInfoYear = "";
	                trackInfoDescription = item.description;
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                // showDialog(2) calls onPrepareDialog, which fills the view from the fields
	                // just set.
	                showDialog(2);
	                if (isNewPage(item.uri))
	                {
				        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
	                }
	                else
	                {
				        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
	                }
                }
            });
        }
    }

	/**
	 * False for a null URI and for the URI held in lastBadPage; with lastBadPage null any non-null
	 * URI counts as new. For a live stream a false result skips the metadata fetch and shows the
	 * title only.
	 */
	private boolean isNewPage(String trackUri)
	{
		return (trackUri != null) && (trackUri.equals(lastBadPage) == false);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while a fetch
	 * runs. Both are managed dialogs, so each is built once and reused until removeDialog discards
	 * it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    Dialog dialog = null;
	    switch (id)
	    {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog =
			new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			})
			.create();
			break;

	    case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Backing out while a fetch runs cancels it and removes the dialog, so the
					// next showDialog(3) builds a fresh one.
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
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
	 * Runs on every showDialog, so dialog 2 is refilled from the fields and each showing of dialog
	 * 3 starts a new fetch for pendingItem. Live streams go to MetadataFetchTask, assets to
	 * AssetInfoTask on a file descriptor and other items to RemoteInfoTask; a missing pendingItem
	 * posts a failure task instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

	    switch (id)
	    {
		case 2:
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							title.setText(trackInfoTitle);
						}
						else
						{
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section is hidden, heading and divider included, when its text is null
					// or empty, and shown with the text otherwise.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artist != null) artist.setVisibility(View.GONE);
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (album != null) album.setVisibility(View.GONE);
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (year != null) year.setVisibility(View.GONE);
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null) shoutcast.setVisibility(View.GONE);
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							// The scroll is posted to the scroll view instead of applied at once,
							// so it runs after the current pass that sets the text.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								scroll.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (description != null) description.setVisibility(View.GONE);
					}
				}
			}
			break;

	    case 3:
			if (pendingItem != null)
			{
				final AudioItem audioItem = pendingItem;
				if (audioItem.type.isLiveStream())
				{
					if (isNewPage(audioItem.uri))
					{
						pendingItem = audioItem;
						TrackInfoLoader.ResultListener callback = new Audio113940TrackDownloadListener(this, audioItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
						infoTask = metadataTask;
						String [] uri = { audioItem.uri };
						metadataTask.execute(uri);
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				}
				else
				{
					pendingItem = audioItem;
					MetadataCallback callback = new Audio113940TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A non-empty playlist folder prefixes the asset name, e.g. folder
							// "audio" and uri "a.mp3" give "audio/a.mp3".
							if ((folder != null) && ("".equals(folder) == false))
							{
								uri = folder + "/" + uri;
							}
							// openFd throws an IOException for a missing asset or one stored
							// compressed in the package; the catch below then clears the fetch
							// state and shows the title and description only.
							AssetFileDescriptor [] fd = { getAssets().openFd(uri) };
							assetTask.execute(fd);
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio113940TrackInfoErrorTask(this, audioItem));
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						String [] stream = { audioItem.uri };
						remoteTask.execute(stream);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Audio113940TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
	    }
	}

	/**
	 * Only request code 50, the return from the write-settings screen, is handled: if the grant
	 * now holds and a request is stored, it continues with the storage permission, otherwise the
	 * stored request is dropped. Every code is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent data)
	{
		switch(requestCode)
		{
		case 50:
		{
            if (canWriteSettings())
            {
            	if ((pendingPermissionRequest != -1)
            	&&  (pendingTrackIndex != -1))
            	{
            		ensureWritePermission(pendingPermissionRequest, pendingTrackIndex);
            	}
            }
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		break;
	}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//--------------------------------------------------------------------------------------------
	// Set ringtone

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
         * started; it compares the action and changes no state.
         */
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
	 * A missing TelephonyManager counts as telephony present; otherwise PHONE_TYPE_NONE, as on a
	 * device without a phone radio, means none. The result hides the ringtone entry and blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			return true;
		}
		int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Needs mounted external storage, a playlist and a valid index; live streams, and ringtones on
     * devices without telephony, are refused with a toast. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type, and its
     * outcome comes back as a broadcast.
     */
    private void setSound(int trackIndex, int soundType)
    {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
						 getModeLabel(soundType)),
						 Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
						R.string.unable_to_set_ringtone_on_wifi,
						 Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,
					 SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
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
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
	                                          getModeLabel(soundType)),
	                                          Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only the three RingtoneManager types setSound uses and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getModeLabel(int modeAction)
	{
		switch (modeAction)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + modeAction);
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present, adds the URI of a remote item,
	 * and wraps the result in the listening_to string. Example: title "John 3", artist "Reader",
	 * no album and year "2001" give "John 3 (Reader, 2001)". Without a title the URI alone is
	 * used, and a null item gives listening_to with an empty part.
	 */
	private String describeTrack(AudioItem item)
	{
		String shareText = "";
		if (item != null)
		{
			String token = item.title;
			if ((token != null) && (token.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					token += " (";
					if (haveArtist)
					{
						token += artist;
						if (haveAlbum)
						{
							token += ", " + album;
						}
						if (haveYear)
						{
							token += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						token += album;
						if (haveYear)
						{
							token += ", " + year;
						}
					}
					else if (haveYear)
					{
						token += year;
					}
					token += ")";
				}
				if (item.isRemote())
				{
					if (token.length() > 0)
					{
						token += " ";
					}
					token += item.uri;
				}
				shareText = token;
			}
			else
			{
				token = item.uri;
				if ((token != null) && (token.length() > 0))
				{
					shareText = item.uri;
				}
			}
		}
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	//--------------------------------------------------------------------------------------------
	// Playlist loading and saving

	private void syncPlaylistWithService(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service, carrying over the service's current track and playback
		// state. If the service holds a list that neither matches the activity's playlist nor
		// isSameAs newPlaylist, the method returns and the service keeps its own list. Callers
		// have already stored newPlaylist in playlist before calling.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only while the item at it is still the item
					// it plays; otherwise the current item is searched for in the new list, first
					// as the same item, then by URI. Example: index 3 now holds another track, the
					// playing one is found at 5, and 5 becomes the current index.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1)
					|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied from the service whether or not the index was remapped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());
	}

    /**
     * Applies the manager's results. playing is worked out before the swap, from the old list:
     * true when the service has no playlist or one that isSameAs the shown list. The new list
     * takes the stored shuffle and repeat modes, so the preferences override whatever modes the
     * manager's list carried.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Audio113940_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
	                syncPlaylistWithService(playlist);
	                bindPlaylistList();
		            updateModeIcons();
		            // A loaded list is written back, so it is saved with the modes just applied;
		            // an expanded one is not, as expandPlaylist already asked the manager to save
		            // after expanding.
		            savePlaylist();
		            if (playing)
		            {
			        	audioService.setPlaylist(playlist);
			        	audioService.startPosition = 0;
		            }

		            isControlUpdateEnabled();
		            updateControls();
		            isDebugLogging();
			        if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			        {
	                    startBlinking();
			        }
			        isCacheEnabled();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
	            // A list that could not be loaded is rebuilt by expansion.
	            expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Audio113940_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
	                syncPlaylistWithService(playlist);
	                bindPlaylistList();
		            updateModeIcons();
		            if (playing)
		            {
		                audioService.setPlaylist(playlist);
		                audioService.startPosition = 0;
		            }
		            isCacheEnabled();
			    }
			    // The spinner stops even when the manager returned no list.
			    stopRefreshSpin();
			}
			else if (!"com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			&& "com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (extra != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status)
					{
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
	                    stopRefreshSpin();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	//============================================================================================
	// Audio Service

	private int autoPlayIndex = -1;
	/**
	 * On connect, adopts the service's playlist when it is not empty and isSameAs the shown one,
	 * so both share one instance; gives the service this playlist when it has none or an empty
	 * one; and leaves a different non-empty list alone. Pending auto-play then runs as in
	 * bindPlaylistList, except that a first-track request here plays whatever state the service is
	 * in. Disconnect only clears serviceBound; bindRequested stays, so onStop still unbinds and
	 * onStart does not bind again.
	 */
	private ServiceConnection audioConnection =
	new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

		    updateControls();
		    isDebugLogging();

	        if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
	        {
	            startBlinking();
	        }

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null)
				&&  (servicePlaylist.size() != 0))
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						// Auto-resume follows isCacheEnabled, which returns false.
						audioService.setAutoResume(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isCacheEnabled());
				}
				isCacheEnabled();
                if (autoPlayIndex >= 0)
                {
	                if (audioService.isStopped() ||
	                		(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
	                {
	                	playTrack(autoPlayIndex);
	                }
                    autoPlayIndex = -1;
					pendingAutoPlay = false;
                }
				else if (pendingAutoPlay)
				{
	                playTrack(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection =
	new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Selects audio_cache.dat and merges in Audio113940_cache.dat before the sync task
			// starts reading entries.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio113940_cache.dat");
			startPlaylistCacheTask();
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheLoadTask = null;
			isCacheEnabled();
		}
	};

	//--------------------------------------------------------------------------------------------
	// Audio service receiver

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED sets the
         * buttons, blink and time display by state and refreshes the rows; POSITION_CHANGED moves
         * the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
            {
                return;
            }
		    if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that is not a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                case Preparing:
				{
				    if (audioService != null)
				    {
                        setTitleText(audioService.getNowPlayingText());
				    }
                    updatePlayButtons(true);
                    resetTimeDisplay();
	                if (seekBar != null)
	                {
						seekBar.setProgress(0);
	                }
					setCurrentTime("0:00");
                }
                    break;

                case Stopped:
                {
		            resetSeekBar();
                    updatePlayButtons(false);
                    resetTimeDisplay();
			        // A stop clears the title unless it already shows the no_track text.
			        if ((statusText != null)
			        &&  (statusText.equals(getString(R.string.no_track)) == false))
			        {
	                    setTitleText("");
				    }
                }
                    break;

                case Playing:
				{
				    isControlUpdateEnabled();
                    updateControls();
                    updatePlayButtons(true);
                    resetTimeDisplay();
				}
                    break;

                case Paused:
                    updatePlayButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                {
                    isDebugLogging();
                    return;
                }
                int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
	            seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null)
                ||  (nowPlayingText.length() == 0))
                {
	                nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                && ( audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                	// Text arriving after a stop is blanked while the title shows something other
                	// than no_track, the same rule the Stopped case applies.
                	if ((statusText != null)
                	&&  (statusText.equals(getString(R.string.no_track)) == false))
                	{
		                nowPlayingText = "";
                	}
                }
                setTitleText(nowPlayingText);
            }
            else if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
            && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

	//--------------------------------------------------------------------------------------------
	// Cache service receiver

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	//--------------------------------------------------------------------------------------------
	// Feature switches

	private static boolean isControlUpdateEnabled()
	{
		// Fixed switches; the false from isCacheEnabled is what onServiceConnected hands to
		// setAutoResume.
		return true;
	}

	private static boolean isDebugLogging()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

    /**
     * Copies the service's position to the seek bar and time label once a second. It re-posts
     * itself on the seek bar only while the service plays, and stops when the service or seekBar
     * is gone, as after onStop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                isDebugLogging();
                return;
            }
            int  seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
	            seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
	            seekBar.setProgress(seekPosition);
	            setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Play starts the service on the playlist's current index, or 0 without a playlist. Previous
     * and next go to the service when it plays this playlist, and otherwise only move the local
     * cursor and refresh the rows. Shuffle toggles with a toast, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int id = v.getId();
		if (id == R.id.play) {
            if (audioService == null)
            {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
            int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackNumber);
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            eventName();
            getString(R.string.Audio113940_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio113940");
		} else if (id == R.id.pause) {
            if (audioService == null)
            {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null)
            {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
            startService(stopIntent);
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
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
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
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
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
		        String shuffleText = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, shuffleText);
            }
            else
            {
		        String sequentialText = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, sequentialText);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
		        String repeatTrackText = getString(R.string.repeating_current_song);
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatTrackText);
                break;

            case ONE_TRACK:
		        String repeatPlaylistText = getString(R.string.repeating_all_songs);
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatPlaylistText);
                break;

            case ALL_TRACKS:
		        String repeatOffText = getString(R.string.repeat_is_off);
                setRepeatMode(Playlist.RepeatMode.OFF, repeatOffText);
                break;

            default:
                break;
            }
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * in startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void startRefreshSpin()
	{
		if (refreshItem != null)
		{
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner and clears a queued request, so a menu built later does not start
	 * spinning.
	 */
	private void stopRefreshSpin()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up on each call, since onStop clears it. Without a service playing this
	 * playlist the bar is disabled, both times read "0:00" and the title reads no_track. Otherwise
	 * the bar spans the duration, the title is rewritten only when the title view has not been
	 * looked up since onStop or playTrack, no text is set, or it still reads no_track, so other
	 * text such as an error message is kept, and a playing service starts the progress updater.
	 */
	private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null)
        ||  (!isPlayingPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            String unplayable = getString(R.string.no_track);
            setTitleText(unplayable);
            resetTimeDisplay();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            if ((titleView == null)
            ||  (statusText == null)
            ||  (statusText.equals(getString(R.string.no_track)))) {
                String nowPlayingText = audioService.getNowPlayingText();
                setTitleText(nowPlayingText);
            }
			int seekPosition = audioService.getCurrentPosition();
            // A position of -1 is shown as progress 0 and "0:00".
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
			int duration = audioService.getDuration();
            if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // A user drag updates the label at once and seeks the service only while it plays this
        // playlist; progress set from code is ignored here.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar bar) { }
            @Override
            public void onStartTrackingTouch(SeekBar bar) { }
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
	            if (fromUser && (audioService != null))
	            {
		            if (isPlayingPlaylist())
		            {
	                    audioService.seekTo(progress);
		            }
		            setCurrentTime(TimeFormatter.format(progress));
	            }
            }
		});
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved list file, passing maxAge in milliseconds; the reply
     * arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.action.LOAD",
		 null, this, Audio113940_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113940_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
    }

	/**
	 * Puts the shown list in the manager's static slot before sending SAVE, as expandPlaylist does
	 * before EXPAND.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113940.PlaylistManager.action.SAVE",
		 null, this, Audio113940_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113940_playlist.json");
		Audio113940_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the visibility of the play buttons.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is shown, and pause only while playing this playlist.
		boolean show = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			// Try to get the play button
			playButton = (ImageButton) findViewById(R.id.play);
		}
	    if (playButton != null) {
	        playButton.setVisibility(show ? View.GONE : View.VISIBLE);
	    }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolors it with the accent; other modes reset
	 * the drawable and use the dimmed tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// Update shuffle indicator
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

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
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable and differ by color, the dimmed tint for OFF and the accent for ALL_TRACKS.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// Update repeat indicator
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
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

	/**
	 * Null or empty text shows nothing; the single Toast is created on first use and afterwards
	 * only given new text.
	 */
	private void showToast(String text)
	{
       if ((text == null) || (text.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

	private void setTotalTime(String totalTime)
	{
		// The view is looked up on first use and kept; a layout without it is skipped without
		// error.
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}

    /**
     * statusText is updated even when the view is absent, so later checks and the saved state see
     * the same text.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stopping the blink can leave the label invisible, so it is made visible again.
     */
    private void resetTimeDisplay()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Zeroes the bar and the current-time label, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only for a non-empty path whose cache file, located through cacheService.getPath,
     * exists on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return (cacheService != null)
         && (path != null)
         && (path.length() > 0)
         && new File(cacheService.getPath(path)).exists();
    }

	//--------------------------------------------------------------------------------------------
	// Cache synchronization task

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Called from bindPlaylistList and when the cache service connects; before binding it does
		// nothing.
		if (cacheService != null) {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new CacheSyncTask();
			loadTask.activity = this;
			loadTask.execute();
		}
	}

    /**
     * Reconciles the cache service's records for every track of the shown playlist with the files
     * on disk and with the player's state, on a background thread that reads the activity's fields
     * through activity. The loops check isCancelled between tracks, and onPostExecute refreshes
     * the rows only when something changed and the task was not cancelled.
     */
    private final class CacheSyncTask extends AsyncTask
    {
        Audio113940 activity;

        @Override
        protected Object doInBackground(Object [] params)
        {
            Playlist list = activity.playlist;
            boolean changes = false;
            if ((list != null) && (activity.cacheService != null))
            {
                boolean checkForValidFiles = CacheSettings.isCacheEnabled();
                boolean resumeSuspendedQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean havePlayingTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = havePlayingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = activity.playlist.size();
                    changes = false;
                    for (int i = 0; i < nItems && !isCancelled(); i++)
                    {
                        AudioItem aitem = activity.playlist.getItem(i);
                        if (aitem == null)
                        {
                            continue;
                        }
                        String from = aitem.uri;
                        boolean isCurrentItem = aitem.isSameAs(currentItem);
                        if (activity.cacheService.hasEntry(from))
                        {
                            CacheItem item = activity.cacheService.getItem(from);
                            if (item.cached)
                            {
                                // A cached flag stays only when file checking is enabled and the
                                // file exists; with checking off every cached flag is cleared.
                                if (!(checkForValidFiles && activity.cachedFileExists(from)))
                                {
                                    activity.cacheService.setInCache(from, false);
                                    changes = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download without the cached flag gets the flag when
                                // its file is found, and is reset to NONE otherwise.
                                if (checkForValidFiles && activity.cachedFileExists(from))
                                {
                                    activity.cacheService.setInCache(from, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(from, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // Queued downloads are restarted when auto-download is on, skipping
                            // live streams and items that are not downloadable; a PLAYING or
                            // STREAMING record for any track other than the service's current
                            // track of this playlist becomes STOPPED.
                            if (resumeSuspendedQueue && (state == CacheItem.CacheState.QUEUED))
                            {
                                if (aitem.isDownloadable() && !aitem.type.isLiveStream())
                                {
                                    activity.cacheService.download(aitem.uri, false);
                                }
                            }
                            else if (((state == CacheItem.CacheState.PLAYING)
                            ||        (state == CacheItem.CacheState.STREAMING))
                            && (!havePlayingTrack || !isCurrentItem))
                            {
                                activity.cacheService.setState(from, CacheItem.CacheState.STOPPED);
                                changes = true;
                            }
                        }

                        // The current track's record mirrors the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves the record
                        // unchanged.
                        if (havePlayingTrack && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(from, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setState(from, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                activity.cacheService.setState(from, CacheItem.CacheState.PAUSED);
                            }
                            changes = true;
                        }
                    }
                }
                else
                {
                    // Without a player only the cached flags are reconciled, by the same rules as
                    // above.
                    int nItems = activity.playlist.size();
                    changes = false;
                    for (int i = 0; i < nItems && !isCancelled(); i++)
                    {
                        AudioItem aitem = activity.playlist.getItem(i);
                        if (aitem == null)
                        {
                            continue;
                        }
                        String from = aitem.uri;
                        if (activity.cacheService.hasEntry(from))
                        {
                            CacheItem item = activity.cacheService.getItem(from);
                            if (item.cached)
                            {
                                if (checkForValidFiles && activity.cachedFileExists(from))
                                {
                                    continue;
                                }
                                activity.cacheService.setInCache(from, false);
                            }
                            else
                            {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (checkForValidFiles && activity.cachedFileExists(from))
                                {
                                    activity.cacheService.setInCache(from, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(from, CacheItem.CacheState.NONE);
                                }
                            }
                            changes = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService daemon = activity.cacheService;
            }
            return new Boolean(changes);
        }

        @Override
        protected void onPostExecute(Object result)
        {
			Boolean changes = (Boolean) result;
			if (isCancelled() == false)
			{
				if (changes && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
