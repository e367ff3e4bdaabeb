/*
 * Drives a screen that lists a predefined audio playlist, plays it through a bound AudioService,
 * and handles per-track cache, ringtone, share and track-info actions. The activity binds to the
 * playback and cache services in onStart and unbinds in onStop. It receives local broadcasts from
 * the service, the playlist manager and the ringtone service, and hands playlists to the manager
 * through the manager's static current playlist. Track info for pendingItem is fetched in
 * onPrepareDialog while progress dialog 3 shows, and the result lands in dialog 2, whose fields
 * survive recreation through the saved bundle. A background CacheRefreshTask reconciles cache
 * entries with the files and the player.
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

import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio - activity to display an audio file list and playback controls.
 */
public class Audio26578 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    private static boolean initialized = true;
    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
	/**
	 * Shuffle and repeat modes live in this named preferences file. The list position and player
	 * state go to getPreferences(), the activity's own file.
	 */
	private static final String PREF_PLAYLIST_OPTIONS = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
	/**
	 * Each value is stored as a ShuffleMode or RepeatMode constant name, because getShuffleMode()
	 * and getRepeatMode() read it back with valueOf().
	 */
	private static final String OPTION_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String OPTION_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Keys in the activity's own preferences file, all written by savePlaylistState(): list index
	 * is the first fully visible row, player state is the PlaybackState name, and current track is
	 * the playlist's current index.
	 */
	private static final String STATE_KEY_LIST_INDEX = "listIndex";
	private static final String STATE_KEY_PLAYER = "playerState";
	private static final String STATE_KEY_TRACK_INDEX = "currentTrack";
	// Keys used to save & restore values in the saved instance bundle.
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_STATUS_TEXT = "StatusText";
	/**
	 * Keeps lastBadHtml across recreation, so a stream whose uri equals it still skips the network
	 * fetch in onPrepareDialog() after a restore.
	 */
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Saved so that a refresh spinner requested before the menu existed still starts once the
	 * recreated activity builds its menu.
	 */
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

	// Maximum age of a saved playlist before it is expanded again.
	private static final long ONE_DAY_MS = 86400000L;

	// Used in context menu
	private static final int RINGTONE_OPTION_GROUP_ID = 1;
	/**
	 * These group ids, together with RINGTONE_OPTION_GROUP_ID = 1, double as permission request
	 * codes in requestWriteStoragePermission() and onRequestPermissionsResult(). They must stay
	 * distinct from request codes the superclass handles.
	 */
	private static final int NOTIFICATION_SOUND_OPTION_GROUP_ID = 2;
	private static final int ALARM_SOUND_OPTION_GROUP_ID = 3;
	private static final int SHARE_OPTION_GROUP_ID = 4;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * Starts at -1. This class only reads it, as the last-resort label for share captions, so
	 * TrackLabels.getLabel receives -1 unless something else assigns it.
	 */
	int trackIndex = -1;

	// Ringtone type and track waiting for a permission to be granted.
	private int pendingPermissionType = -1;
	/**
	 * -1 marks that nothing is pending. Both fields are set together and reset together, and
	 * onActivityResult() goes on to the storage permission only when neither is -1.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * The last text passed to setTrackTitle(). It is saved in the bundle and compared with the
	 * no_track string to decide whether a newer title may replace it.
	 */
	private String statusText;

	// Track whose info is being fetched, and the task fetching it.
    AudioItem pendingItem;
    /**
     * Declared as TrackInfoTask, yet it receives MetadataFetchTask, AssetInfoTask and
     * RemoteInfoTask instances in onPrepareDialog(); cancel(true) is the only call made on it,
     * from the progress dialog's cancel and from onDestroy().
     */
    TrackInfoTask pendingTask;

	// Track info
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's ScrollView. It is captured in onSaveInstanceState(),
	 * reapplied after layout in onPrepareDialog(), and reset to 0 whenever new stream results are
	 * shown.
	 */
	int trackInfoScrollY;

	/**
	 * Compared with a stream's uri by isNewBadHtml(). It is volatile, so a write made on another
	 * thread is seen by later reads on the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * At most one scan is kept: startPlaylistCacheTask() cancels the previous task before starting
	 * another, and onStop() cancels it and drops the reference.
	 */
	private CacheRefreshTask cacheRefreshTask;

	private Toast toast = null;
    /**
     * Set only by applyColors(), and only when it is passed a color other than -1.
     */
    private int controlsBackgroundColor;
	/**
	 * Semi-opaque white: alpha 0xdf is 223 of 255, about 87%.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their off state. applyThemeColors() derives it
	 * from the accent color through the toolbar theme.
	 */
	private int inactiveColor = 0xdfffffff;
	private AudioService audioService;
    private AudioCacheService audioCacheService;

	// Broadcast receiver listens to messages from audioService.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * All three receivers are registered with this manager, so they only hear broadcasts sent
	 * inside the app's own process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Bind state
	private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;

	// Options
	private boolean ringtoneEnabled = false;
	/**
	 * ringtoneEnabled, notificationEnabled and alarmEnabled start false and shareEnabled starts
	 * true. Nothing in this class changes them, so they fix which of those four entries the track
	 * context menu offers.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Phase of the blink. titleBlinker shows the time when this is true and hides it when it is
	 * false, flipping it on every tick.
	 */
	private boolean titleVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted to it,
	 * such as the track-info results, run on the main thread.
	 */
	private final Handler handler = new Handler();

	// State
	private TrackInfoLoader trackInfoTask;
    /**
     * Read from the default display in onCreate(); it stays -1 if no display was returned.
     */
    private int displayRotation = -1;
	private boolean retainingInstance;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the options menu keeps the refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * True while dialog 2 should hold content. It is set just before showDialog(2) and cleared by
	 * the dialog's OK button or cancel. It is saved in the bundle so that onPrepareDialog() fills
	 * the dialog again after recreation.
	 */
	boolean showingTrackInfo;

    /**
     * -1 means no track was requested through the AUTOPLAY_TRACK extra.
     */
    private int autoPlayTrack = -1;
    /**
     * Consumed by updatePlaylistView() or onServiceConnected(), whichever first has both a
     * playlist and a service; onCreate() resets it to false.
     */
    private boolean startPlaybackPending;

	/**
	 * Refreshed from the stored default play mode on every onStart().
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Static, so it is shared by every instance. isHelperEnabled() asks it with the fixed key
	 * none.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * The list shown by the adapter. It is replaced by the manager's loaded or expanded playlist,
     * and by the service's own instance when both describe the same list, so a reference taken
     * earlier may no longer be the one shown.
     */
    private Playlist playlist;

	@Override
	protected boolean isHelperEnabled() { return helper.isEnabled(this, "none"); }
	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle()
	{
		return getString(R.string.Audio26578_activity_title);
	}

	@Override
	protected boolean isRootActivity() { return false; }

	@Override
	protected String getActivityType() {
        return "Audio";
	}

	@Override
	protected void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained here because onStart() registers all receivers with it, and onStart() always
		// follows onCreate().
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Configure the drawer's toolbar, to display the name of the activity at the top.
        setActivityTitle(R.string.Audio26578_activity_title);
        ViewStub audioViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (audioViewStub != null)
		{
			audioViewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id declared in its own layout.
			audioViewStub.setInflatedId(View.NO_ID);
			View ctrlView = audioViewStub.inflate();
			if (ctrlView == null)
				audioViewStub.setVisibility(View.GONE);
		}
		// The play and pause fields are cached here, and updatePlayButtons() looks them up lazily
		// again, so a layout lacking either button is tolerated.
		if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
		if (buttonPrev != null) { buttonPrev.setOnClickListener(this); }
		ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
		if (buttonNext != null) { buttonNext.setOnClickListener(this); }

		ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null) { buttonShuffle.setOnClickListener(this); }
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) { repeatButton.setOnClickListener(this); }

		// Set up recycler for audio playlist
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter changes don't alter its own size, so it skips
		// re-measuring itself on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Audio26578.this);
		recyclerView.setLayoutManager(layoutManager);

		// Not restored directly. It is derived below from the saved showing flag and the saved
		// pending item, and it only chooses the max age passed to loadPlaylist().
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			// gettingTrackInfo is true when the info dialog was showing or a fetch was pending. It
			// selects the max age passed to loadPlaylist() below.
			gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// Restoring the status text before the service reconnects keeps the last title on
			// screen, including an error message.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
            // -1 when the extra is absent. A value of 0 or more asks updatePlaylistView() or
            // onServiceConnected() to play that index once a service is available.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

		startPlaybackPending = false;

        // Unless the playlist manager is already busy, load the saved playlist or build the predefined one.
		if (!Audio26578_PlaylistManager.isLoadingOrExpanding(this))
		{
            // isExpandable() decides from the track types and files arrays. An expandable list
            // goes through the manager service and arrives by broadcast, while a fixed one is
            // built synchronously below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio26578_track_types, R.array.Audio26578_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // While the track-info dialog is showing or being fetched, the load passes a max
                // age of 0 instead of ONE_DAY_MS (24 × 60 × 60 × 1000 = 86,400,000 ms).
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY_MS : 0L);
            }
            else
            {
				// Path, load mode and id match those set in expandPlaylist(), so both routes
				// produce a playlist with the same identity fields.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.path = "Audio26578/playlist_254216_214224_26578";

				builder = builder.addTracks(this, R.array.Audio26578_track_files, R.array.Audio26578_track_titles,
					R.array.Audio26578_track_descriptions, R.array.Audio26578_track_types);

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				this.playlist = builder.build();

				// The fixed playlist is shown at once. If no service is bound yet,
				// updatePlaylistView() leaves any requested start to onServiceConnected().
				updatePlaylistView();
            }
		}
		else
		{
			// Playlist still loading or expanding, so just show a progress icon.
			if (savedInstanceState == null)
			{
				// On a fresh start both flags take the same value. On a restore they keep the
				// values from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio26578_track_types, R.array.Audio26578_track_files);
			}

			// Only an expansion shows the refresh progress. A plain load does not.
			if (Audio26578_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(Audio26578.this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 means "use the toolbar theme's color". An opaque white color (0xFFFFFFFF) is also -1
		// as an int, so it can't be passed explicitly.
		applyThemeColors(-1);
	}

	/**
	 * Tints the control buttons and time texts. The accent comes from the argument, or for -1 from
	 * the toolbar theme's text color. If that theme doesn't resolve, the accent keeps its previous
	 * value, 0xdfffffff at first, and the inactive tint then equals the accent.
	 */
	private void applyThemeColors(int playlistBgColor)
	{
		int themeResId;

		// Use the given color, or fall back on the toolbar theme's color.
		if (playlistBgColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		}
		else
		{
			accentColor = playlistBgColor;
		}

		// Starts equal to the accent color and is replaced only when the toolbar theme resolves.
		inactiveColor = accentColor;
		themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		// Play, pause, previous, next and the time texts take the accent. Shuffle and repeat start
		// with the inactive tint until updateModeButtons() tints them by mode.
		ImageView imageView;
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView !=null)
		{
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void applyColors(int playlistBgColor, int pageBgColor)
	{
		// Same sentinel: -1 leaves the controls' background unchanged.
		if (playlistBgColor != -1)
		{
			controlsBackgroundColor = playlistBgColor;
			LinearLayout llControls = (LinearLayout)findViewById(R.id.music_controls);
			if (llControls != null) llControls.setBackgroundColor(controlsBackgroundColor);
		}
		// pageBgColor, not playlistBgColor, becomes the accent for the controls, with the same -1
		// fallback to the toolbar theme.
		applyThemeColors(pageBgColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the service, so it will continue to play when the activity
		// goes into the background or is destroyed by the system.
		if (!serviceBound && !bindRequested)
		{
			// bindRequested blocks a second bindService() between the request and
			// onServiceConnected(). onStop() clears it after unbinding.
			bindRequested = true;

			// The START action and player type 0 travel with the bind intent, but bindService()
			// itself does not deliver the intent to the service's onStartCommand().
			final Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, Audio26578.this, AudioService.class);
			startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running yet.
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// Bound on every onStart() without a guard, matching the unconditional unbindService() in
		// onStop().
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		// Listen for broadcasts from the Audio Service. Registered here and unregistered in onStop().
		if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only while its field is null, and onStop()
            // sets it back to null, so there is one registration per start and stop cycle.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listen for broadcasts from the SetRingtoneService.
		if (setRingtoneReceiver == null)
		{
			// Define intents to listen for
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create & register the receiver
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Listen for broadcasts from the PlaylistManager.
		if (playlistManagerReceiver == null)
		{
			// Define intents to listen for
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create & register the receiver
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Update the GUI to reflect the current state of the service.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		// onRestart() runs only when coming back from the stopped state, before onStart(), so a
		// first launch never reaches these reloads.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio26578_PlaylistManager.getStatus(this);
			// EXPANDED starts a new expansion and skips the load. SAVED reloads with a one-day max
			// age.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(ONE_DAY_MS);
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
		// The position and player state are written on every pause, so they are stored before the
		// activity can be stopped or its process killed.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public void refreshAds()
	{
		super.refreshAds();
		AdManager.loadAd(Audio26578.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// A save is skipped while the manager is already saving or expanding. An expansion
			// with SAVE_AFTER_EXPANDING saves on its own.
			if (!Audio26578_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
        }

	    // Cancelled in onStop() so the background loop stops reading the activity's fields.
	    if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

        // Unbind from the service. The player keeps playing when the Activity goes into
		// the background or is destroyed.
		if (serviceBound || bindRequested)
		{
			// bindRequested is cleared too, so the next onStart() binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// cacheBound is cleared by hand because onServiceDisconnected() is not called for an
		// unbind the activity makes itself.
		unbindService(cacheConnection);
		cacheBound = false;

        // Unregister receivers.
        if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so setTrackTitle() and updatePlaybackUi() look the views up again after restart.
		titleView = null;
		// Clearing seekBar also stops later progressUpdater runs from touching the old bar,
		// because progressUpdater returns when seekBar is null.
		seekBar = null;

		// Stop any progress animation in the Refresh action. Loading or saving the playlist
		// continues in the background.
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
	    // Stop fetching track info.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped. Unbinding happens in onStop().
		audioService = null;
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		super.onDestroy();
	}

	// Called before onDestroy() when the activity is destroyed only because of a configuration change.
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Stays true until the next onPause().
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	// Save basic info from the current track to restore if the activity is destroyed by the OS.
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// The item is saved only while a fetch is pending, and onCreate() treats its presence as a
		// lookup in progress.
		if (pendingItem != null)
		{
			state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
		}

		state.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
		state.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is taken from the live dialog only while it is showing. Otherwise the
		// key is not written, and onCreate() falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		state.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		state.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		state.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition() returns -1 when no row is fully visible. 0
            // is stored instead.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_KEY_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        // The state is saved by enum name. The index is the playlist's current
                        // index, which may be -1 when nothing is selected, as the share action
                        // checks.
                        String playerStateStr = playlist.playbackState.name();
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putString(STATE_KEY_PLAYER, playerStateStr);
                        editor.putInt(STATE_KEY_TRACK_INDEX, trackIndex);
                    }
                    // commit() writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }
    }

	/**
	 * Asks the playlist manager service to rebuild the playlist and save it. The builder carries
	 * only path, modes and id. The intent carries the resource ids of files, titles, descriptions
	 * and types. Completion arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and both stop
	 * the refresh progress started at the end.
	 */
	private void expandPlaylist()
	{
		Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26578_PlaylistManager.class);

		// The playlist to expand is passed to the playlist manager in a static field.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		builder.path = "Audio26578/playlist_254216_214224_26578";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		// The playlist to expand is handed over through a static field, so it must be set before
		// the EXPAND intent starts.
		Audio26578_PlaylistManager.setCurrentPlaylist(builder.build());

		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26578_track_files);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26578_track_titles);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26578_track_descriptions);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26578_track_types);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26578_playlist.json");
		// The file name is the same one loadPlaylist() and savePlaylist() use, so a saved
		// expansion is what the next load reads.
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(loadIntent);

		startRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list, starts a cache scan, restores the scroll position and,
	 * when a service is bound, carries out any requested autoplay. The adapter is created once and
	 * afterwards only given the new playlist.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26578));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		// The scan needs a bound cache service. Without one it is skipped here, and the cache
		// connection starts it on connect.
		startPlaylistCacheTask();

		// Restore the saved list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the top when no position was saved.
			final int listIndex = prefs.getInt(STATE_KEY_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				// The saved index is the first fully visible row at the last pause or refresh.
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Playing a specific track was requested.
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(currentPlaylist);
				// && binds tighter than ||. Playback starts if the service is stopped, or if it is
				// paused on a different playlist. A paused service on this same playlist stays
				// paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
                    playTrack(autoPlayTrack);
                }
				// Cleared whether or not playback started, so a later reload doesn't play the
				// requested track again.
				autoPlayTrack = -1;
			}
			else if (startPlaybackPending)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(currentPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			// Reached only when one of the two branches above ran. The else branch returns first,
			// so a pending start waits for a later call that has both a playlist and a service.
			startPlaybackPending = false;
		}
	}

	@Override
	public void onTrackClicked(int position)
	{
		// Negative positions, such as RecyclerView's -1, are ignored.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getString(R.string.Audio26578_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio26578");
	}

	/**
	 * Makes position the playlist's current index. If the adapter has an item there and a service
	 * reference exists, it hands the playlist to the service and starts playback by intent. The
	 * track travels only as TRACK_INDEX, so setPlaylist() runs first to make that index refer to
	 * this playlist.
	 */
	private void playTrack(final int position)
	{
		// The current index changes even if no item or service is found below, in which case
		// nothing is sent to the service.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(position);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// The error count is reset before each explicit play request.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start the service playing the track.
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio26578.this, audioService.getClass());
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);

			startService(playIntent);

			// Forces setTrackTitle() to look the title view up again.
			titleView = null;
			// When not yet bound, the UI update is left to onServiceConnected(). audioService can
			// still be set here after onServiceDisconnected(), which clears only serviceBound.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Update GUI to reflect player's state.
			updatePlaybackUi();
		}
	}

	/**
	 * Applies the mode to the service, the activity's playlist and the repeat button, then stores
	 * its name in the options file with commit(). A null or empty description shows no toast,
	 * which keeps menu selections silent while button taps announce the change.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String description)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatButton(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(OPTION_PLAYLIST_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * Sets the shuffle mode on this playlist and on the service's playlist, which can be the very
	 * same object after onServiceConnected(). SHUFFLE always reshuffles this playlist, and
	 * reshuffles the service's one only when hasSameOrder() reports a different order.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String description)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Keep the service's playlist in sync.
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// Reshuffle the service's playlist unless it already shares this playlist's shuffle.
			if (shuffleMode == ShuffleMode.SHUFFLE && !(playlist != null && servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleButton(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(OPTION_PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * The stored name, or SEQUENTIAL when none is stored, decides the mode whenever a preferences
	 * object is available. The playlist and service fallbacks apply only without one.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
            String defaultName = ShuffleMode.SEQUENTIAL.name();
			String sPrefsValue = prefs.getString(OPTION_PLAYLIST_SHUFFLE_MODE, defaultName);
			// The stored value must be a ShuffleMode constant name, as written by
			// setShuffleMode(). Enum.valueOf throws on any other string.
			shuffleMode = ShuffleMode.valueOf(sPrefsValue);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode(), with OFF as the default name, so the options file outranks
	 * the playlist and the service whenever it can be read.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultName = RepeatMode.OFF.name();
			String sPrefsValue = prefs.getString(OPTION_PLAYLIST_REPEAT_MODE, defaultName);
			// Same rule as the shuffle mode: the stored string must be a RepeatMode constant name.
			repeatMode = RepeatMode.valueOf(sPrefsValue);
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
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * A file named by a fixed string, unlike getPreferences(), whose file is keyed to the activity
	 * class; both are read and written in this class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREF_PLAYLIST_OPTIONS, Context.MODE_PRIVATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the bar with its own icon while showShareAction is set,
		// and removed otherwise; this class never changes showShareAction.
		if (showShareAction)
		{
			MenuItem menuItem;
			menuItem= menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			// Kept so progress can be started or stopped later. A start deferred before the menu
			// existed runs now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens. The modes
	 * come from getShuffleMode() and getRepeatMode(), so the options file decides.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = null;
		MenuItem subMenuItem = null;
		SubMenu subMenu = null;

		// Check the shuffle mode.
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int menuId = R.id.shuffle_mode_on;
				ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
					menuId = R.id.shuffle_mode_off;
				subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		// Check the repeat mode.
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int menuId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					// OFF and any other value check the "off" item.
					default:
						break;
				}
				subMenuItem = subMenu.findItem(menuId);
				if (subMenuItem != null)
					subMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Called when an item in the action bar is selected.
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Starts false, so any id not handled below goes to the superclass at the end. The shuffle
		// entries leave it false, so the superclass also sees them.
		boolean handled = false;

		switch(menuItem.getItemId())
		{
			case R.id.goto_current_track:
				// This entry always answers with a toast and does not scroll the list.
				Toast toast = Toast.makeText(Audio26578.this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				handled = true;
				break;

			case R.id.refresh:
			{
				// The scroll position is saved first so updatePlaylistView() can restore it after
				// the expanded list arrives.
				savePlaylistState();

				expandPlaylist();
				getEventName();
				getString(R.string.Audio26578_activity_title);
				// Two events are logged: one labelled with the activity id and one with no label.
				Analytics.trackEvent("Audio", "Refresh", "Audio26578");
				Analytics.trackEvent("Audio", "Refresh", null);
			}
			handled = true;
			break;

			case R.id.repeat_mode_all:
				// The repeat entries need a playlist. Without one they stay unhandled and fall
				// through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				String caption = "";
				// While the service has a track, the caption comes only from the service. A
				// service without a track falls back to the playlist's selected item.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The service's text is used unless it is empty or equals the no-track text.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						caption = getString(R.string.listening_to, title);
					}

					// Append the link of the current item, if it has one.
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isRemote())
					{
						if (caption.length() > 0)
						{
							caption = caption+" ";
						}
						caption = caption+item.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// buildNowPlayingText() already wraps its result in the listening_to string.
					caption = buildNowPlayingText(playlist.getCurrentItem());
				}

				// buildNowPlayingText() returns the wrapped listening_to text even for an empty
				// title, so this fallback mainly catches the service branch when it found neither
				// usable text nor a remote link.
				if (caption.length() == 0)
				{
					// Last resort when nothing above gave a caption. It uses the trackIndex field,
					// -1 unless set elsewhere.
					caption = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
				}

				// ACTION_SEND with text/plain offers every app that accepts shared text; no
				// chooser is forced.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, caption);
				startActivity(sendIntent);
				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				// Stop the service
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio26578.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(menuItem);

		return handled;
	}

	private boolean isPlayingPlaylist()
	{
        // True only when a service reference exists and it holds the same playlist as this
        // activity.
        boolean playingPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return playingPlaylist;
    }

	// Build the context menu for an item in the playlist.
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemPosition)
	{
		// An invalid position adds no items at all.
		if (playlist != null && playlist.isValidIndex(itemPosition))
		{
			AudioItem item = playlist.getItem(itemPosition);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Every entry added in this method uses the track position as its item id and an
				// action-specific group id, which onContextItemSelected() decodes. Track info is
				// offered only when the item exists.
				menu.add(TrackInfoMenuGroupId, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Setting a ringtone only makes sense on a phone.
			if (ringtoneEnabled && isCellularPhone())
			{
				menu.add(RINGTONE_OPTION_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(NOTIFICATION_SOUND_OPTION_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(ALARM_SOUND_OPTION_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			// The last argument is true only when the service plays this playlist and this row is
			// its current track.
			PlaylistAdapter.addCacheMenuItems(menu, itemPosition, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(itemPosition));

			if (shareEnabled)
			{
				menu.add(SHARE_OPTION_GROUP_ID, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Starts true, so every group matched below counts as handled even when its action does
		// nothing, such as a disabled option or a missing playlist.
		boolean handled = true;

		int trackIndex = -1;
		// The context-menu item id carries the track position, since onCreateTrackContextMenu()
		// adds every item with itemPosition as its id. An id of -1 is not a track entry and goes
		// to the superclass.
		if (menuItem.getItemId() != -1)
		{
			trackIndex = menuItem.getItemId();
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}

		// The group id selects the action. Groups 1–4 and 6 come from this class's menu; the
		// numeric cases below handle other groups with the same item-id convention.
		switch(menuItem.getGroupId())
		{
			case RINGTONE_OPTION_GROUP_ID:
				if (ringtoneEnabled)
				{
					// Below API 23 canWriteSettings() is always true, so the flow goes straight to
					// the storage permission.
					if (canWriteSettings())
						requestWriteStoragePermission(RINGTONE_OPTION_GROUP_ID, trackIndex);
					else
						requestWriteSettingsPermission(RINGTONE_OPTION_GROUP_ID, trackIndex);
				}
				break;

			case NOTIFICATION_SOUND_OPTION_GROUP_ID:
				if (notificationEnabled)
				{
					if (canWriteSettings()) requestWriteStoragePermission(NOTIFICATION_SOUND_OPTION_GROUP_ID, trackIndex);
					else requestWriteSettingsPermission(NOTIFICATION_SOUND_OPTION_GROUP_ID, trackIndex);
				}
				break;

			case ALARM_SOUND_OPTION_GROUP_ID:
				if (alarmEnabled)
				{
					if (canWriteSettings()) requestWriteStoragePermission(ALARM_SOUND_OPTION_GROUP_ID, trackIndex);
					else requestWriteSettingsPermission(ALARM_SOUND_OPTION_GROUP_ID, trackIndex);
				}
				break;

			case SHARE_OPTION_GROUP_ID:
			{
				if (shareEnabled)
				{
					String caption = "";
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							// Because the result is wrapped in listening_to, the fallback below
							// applies only if that formatting yields an empty string.
							caption = buildNowPlayingText(item);
							if (caption.length() == 0)
							{
								// this.trackIndex is the activity field, not the local track index
								// read from the menu item.
								caption = getString(R.string.listening_to, TrackLabels.getLabel(this, this.trackIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, caption);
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

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}

			case 11:
				// Download the track to the cache and play it when ready.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Taken before the load intent's code, so the two PendingIntents get
						// different request codes and are not matched as one.
						final int requestCode = RequestCodes.next();
						Playlist playl = this.playlist;
						String title = item.title;

						// The play intent names the service class directly and carries the track
						// index, player type 0, the playlist id and the manager's action prefix,
						// so the request holds everything needed to start this track.
						Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (playl != null)
						{
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playl.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26578_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}

						// Lets the service reload the playlist if the activity is gone.
						Intent loadIntent = Audio26578_PlaylistManager.createLoadIntent(this, "Audio26578_playlist.json");
						// From API 31 on, a PendingIntent must say whether it is mutable; these are not.
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

						// FLAG_IMMUTABLE alone reuses any existing PendingIntent with the same intent and
						// request code. The fresh request code keeps this one separate.
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

						if (pendingIntent != null)
						{
							// With a bound cache service the call is direct. Otherwise the same
							// request goes out as a DOWNLOAD intent carrying the play
							// PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item.uri, false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(downloadIntent);
							}

							getEventName();
							getString(R.string.Audio26578_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio26578");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download the track to the cache.
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(item.uri, false);
						}
						else
						{
							Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; with none, nothing is sent.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15:
				// Play now
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio26578_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26578");
				break;

			case 16:
				// Pause now
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Acts only when the service plays this playlist and the menu's track is its
					// current one. For any other row the entry does nothing.
					if (samePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio26578.this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:
				// Stop now
				if (audioService != null && playlist != null)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio26578.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 18:
				// Rewind the track to its beginning.
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// For the current track, both the player and the stored cache position go
						// back to 0.
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					else if (audioCacheService != null)
					{
						// Other tracks are rewound only in the cache, which needs a bound cache
						// service.
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				case 19:
					// Delete the cached file.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							// With a bound cache service the file is deleted directly. Otherwise
							// the request goes to the service as a DELETE intent carrying the uri.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(item.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				case TrackInfoMenuGroupId:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							item.type.isLiveStream();

							pendingItem = item;
							// showDialog() calls onPrepareDialog() on every show. That is where
							// the fetch for pendingItem starts, so pendingItem must be set before
							// this call.
							showDialog(TrackInfoProgressDialogID);
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(menuItem);
					break;
		}

		return handled;
	}

	/**
	 * Records the request, then either sets the sound at once when storage permission is held,
	 * asks the platform for it, or first explains why in a dialog. The platform request uses the
	 * option group id as its request code, which onRequestPermissionsResult() maps back to a
	 * ringtone type, while the track comes from pendingPermissionTrack.
	 */
	private void requestWriteStoragePermission(final int permissionRequestType, final int trackIndex)
	{
		pendingPermissionType = permissionRequestType;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale is shown only when the platform reports the permission was denied
			// before. Otherwise the request goes out directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why the permission is needed before requesting it.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									{
										// The request code is the pending ringtone option group.
										String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										// The request code is read from the field when the button
										// is clicked, not when the dialog was built. A cancel in
										// between resets it to -1.
										ActivityCompat.requestPermissions(Audio26578.this, new String[] { permission }, pendingPermissionType);
										return;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default:
									{
										// Declining clears the pending pair, so no request is left
										// waiting.
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										return;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
				return;
			}

			// No explanation needed; request the permission. The result arrives in onRequestPermissionsResult().
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			ActivityCompat.requestPermissions(this, new String[] { permission }, permissionRequestType);
			return;
		}

		// The app already has permission to write to external storage.
		switch(permissionRequestType)
		{
			case RINGTONE_OPTION_GROUP_ID:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_OPTION_GROUP_ID:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_OPTION_GROUP_ID:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		// Also reached after the sound was set at once. Any other type leaves the request without
		// effect.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Shows a message with OK and Cancel, both routed to the same click listener, which tells them
	 * apart by its which argument. Dismissing with back or an outside touch goes to the cancel
	 * listener instead.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener ocl, DialogInterface.OnCancelListener ocl2)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text);

		builder.setPositiveButton(android.R.string.ok, ocl);
		builder.setNegativeButton(android.R.string.cancel, ocl);

		builder.setOnCancelListener(ocl2);

		final AlertDialog dialogToShow = builder.create();
		dialogToShow.show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults)
	{
		switch(requestCode)
		{
			case RINGTONE_OPTION_GROUP_ID:
			{
				// An empty grantResults array counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The track comes from pendingPermissionTrack, saved when the request began.
					// The request code alone only names the sound type.
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_SOUND_OPTION_GROUP_ID:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_SOUND_OPTION_GROUP_ID:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending pair is reset after every result, granted or not, including codes passed to
		// the superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Stores the pending pair and asks the user, in a dialog, to open the system screen where this
	 * app may be allowed to modify settings. The flow resumes in onActivityResult() with code 50,
	 * which checks canWriteSettings() again and moves on to the storage permission.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		// Ask the user to allow this app to modify system settings.
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
								Intent intent = new Intent(action);
								// The package URI must name this app's own package, or the
								// settings screen opens for another app.
								Uri packageUri = Uri.parse("package:com.dalvitix.dev3.englishaudiobible");
								intent.setData(packageUri);
								// The result arrives in onActivityResult() with request code 50.
								startActivityForResult(intent, 50);
								return;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								return;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Settings.System.canWrite() reports whether the user has allowed this app to change system
	 * settings; it exists only from API 23.
	 */
	private boolean canWriteSettings()
	{
		boolean okayToWriteSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			okayToWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			okayToWriteSettings = true;
		}
		return okayToWriteSettings;
	}

	/**
	 * Shows stream metadata for an item in dialog 2. onPrepareDialog() also calls it directly with
	 * ShoutcastMetadata.empty() for a stream that skips the fetch. The pending lookup is cleared
	 * at once, and the display work, which builds the title and the statistics text, is posted.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
	{
		// Cleared at once, before the posted work runs. A cancel arriving in between then finds no
		// task and leaves the dialog to the posted removeDialog().
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// UI work is posted to the Handler created with the activity, so dialog and field
			// updates run on the activity's thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog() discards the progress dialog instance, so the next request
					// builds a new one through onCreateDialog().
					removeDialog(TrackInfoProgressDialogID);

					// == compares references, so only the very object that empty() returns here
					// takes this branch; an equal but different object is formatted as real data.
					if (metadata == null || metadata == ShoutcastMetadata.empty())
					{
						// If the metadata isn't available, just show the title and description.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String eol = System.getProperty("line.separator");

						String stationName = metadata.getSongTitle();
						if (stationName.length() > 0)
						{
							// Example: title "Intro" and station "Radio One" give "Intro", two
							// line separators, then "Radio One".
							trackInfoTitle = item.title+eol+eol+metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Five parts joined by the platform line separator: status, current and
						// unique listeners, peak, maximum and bitrate. The numbers are boxed for
						// the format arguments.
						StringBuilder text = new StringBuilder();
						// Any nonzero status counts as online. Only 0 shows the offline text.
						text.append(getString(metadata.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline));
						text.append(eol);
						text.append(getString(R.string.metadata_current_listeners,
								Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
						text.append(eol);
						text.append(getString(R.string.metadata_peak_listeners,
								Integer.valueOf(metadata.peakListeners)));
						text.append(eol);
						text.append(getString(R.string.metadata_max_listeners,
								Integer.valueOf(metadata.maxListeners)));
						text.append(eol);
						text.append(getString(R.string.metadata_bitrate,
								Integer.valueOf(metadata.bitrate)));
						trackInfoShoutcast = text.toString();
					}

					// Stream results carry no artist, album or year, so these are blanked, and the
					// scroll offset returns to 0 for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TrackInfoDialogID);
					// isNewBadHtml() is true when the uri is non-null and differs from
					// lastBadHtml. Only the log label depends on it here.
					if (isNewBadHtml(item.uri))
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

	private boolean isNewBadHtml(String uri)
	{
		// True if the uri is set and differs from the last bad one.
		if (uri == null || uri.equals(lastBadHtml))
			return false;

		return true;
	}

	/**
	 * Builds the two managed dialogs: 2 holds the track-info layout and 3 is an indeterminate
	 * progress dialog whose cancel aborts the fetch. Their content is set later in
	 * onPrepareDialog(), which runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case TrackInfoDialogID:
				// Kept in a field so onPrepareDialog() and onSaveInstanceState() can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Only the flag is cleared. The activity keeps the dialog instance
								// and fills it again in onPrepareDialog() the next time it is
								// shown.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case TrackInfoProgressDialogID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String text = getString(R.string.getting_track_info);
				progressDialog.setMessage(text);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Abort fetching the track info.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(TrackInfoProgressDialogID);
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
	 * For dialog 2, copies each track-info field into its heading, divider line and text view,
	 * hiding all three when the field is null or empty. For dialog 3, starts the lookup for
	 * pendingItem: a stream uses the metadata fetch, an asset is opened from the app's assets, and
	 * anything else goes to the remote reader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TrackInfoDialogID)
		{
			// The dialog is filled only while showingTrackInfo is true. Both the button and a
			// cancel clear that flag.
			if (!showingTrackInfo || trackInfoView == null)
				return;

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				String title = trackInfoTitle;
				// An empty title shows the track_has_no_title text instead of hiding the row,
				// unlike the other fields.
				if (title != null && title.length() > 0)
					titleText.setText(title);
				else
					titleText.setText(getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			String text = trackInfoArtist;
			if (text != null && text.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(text);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			text = trackInfoAlbum;
			if (text != null && text.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(text);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			text = trackInfoYear;
			if (text != null && text.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(text);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			text = trackInfoShoutcast;
			if (text != null && text.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(text);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			text = trackInfoDescription;
			if (text != null && text.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(text);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the saved scroll position once the text is laid out.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == TrackInfoProgressDialogID)
		{
			// pendingItem is read here because onPrepareDialog() gets no item argument. A null
			// item only closes the dialog and logs the error.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream whose uri is null or equals lastBadHtml skips the network
					// fetch. It shows the title and description with empty metadata instead.
					if (!isNewBadHtml(item.uri))
					{
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
					else
					{
						pendingItem = item;
						// Track info for streams comes from the stream server's metadata.
						TrackInfoLoader.ResultListener callback = new Audio26578TrackDownloadListener(this, item);

						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingTask = task;
						// The task is kept in pendingTask so that the progress dialog's cancel and
						// onDestroy() can stop it.
						task.execute(new String[] { item.uri });
					}
				}
				else
				{
					pendingItem = item;

					MetadataCallback callback = new Audio26578TrackInfoCallback(this, item);

					// Obtain metadata either from the local asset file or the remote URI.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						try
						{
							String assetName = item.uri;
							String path = playlist != null ? playlist.folder : null;
							// The asset path is folder + "/" + uri. For example, folder "audio"
							// and uri "a.mp3" give "audio/a.mp3". A null or empty folder uses the
							// uri alone.
							if (path != null && !"".equals(path))
							{
								assetName = path+"/"+assetName;
							}
							// openFd() throws an IOException for a missing asset and also for one
							// stored compressed in the APK, and both land in the catch below.
							AssetFileDescriptor assetFd = getAssets().openFd(assetName);
							task.execute(new AssetFileDescriptor[] { assetFd });
						}
						catch (IOException ioex)
						{
							// If the asset can't be opened, the dialog still appears with empty
							// metadata rather than leaving the progress dialog up.
							ioex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio26578TrackInfoErrorTask(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new Audio26578TrackInfoFailedTask(this));
				}

				// The failure is logged at once, while the toast and the removal of dialog 3 run
				// later from the posted task.
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			// Returning from the system's write settings screen.
			case 50:
				{
					// Returning from the write-settings screen goes on to the storage permission
					// with the same pending type and track. Without the settings grant, the
					// pending pair is dropped.
					boolean okayToWriteSettings = canWriteSettings();
					if (okayToWriteSettings)
					{
						if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						{
							requestWriteStoragePermission(pendingPermissionType, pendingPermissionTrack);
						}
					}
					else
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
					break;
				}

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isCellularPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE counts as no
		// phone.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Set notification, ringtone, or alarm sound.
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// Check SD card
		String extStorageState = Environment.getExternalStorageState();
		// All three sound types need mounted external storage. Any other storage state shows a
		// message naming the type.
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			// From here the checks run in order: a playlist, a valid item, a non-stream item and,
			// for ringtones only, a phone, with a toast at the first failure. When all pass,
			// SetRingtoneService receives the item, the playlist folder and the RingtoneManager
			// type, and SetRingtoneReceiver listens for that service's broadcasts.
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Only the ringtone type needs a phone. Notification and alarm sounds are
					// still set on devices without one.
					if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						Intent ringtoneService = new Intent(this, SetRingtoneService.class);

						// The item and the playlist folder travel with the intent. The type is one
						// of the RingtoneManager constants.
						ringtoneService.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneService.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						int toneType = ringtoneType;
						ringtoneService.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", toneType);
						startService(ringtoneService);
					}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int ringtoneType)
	{
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}

		// Only the three RingtoneManager types are valid. Any other value throws
		// IllegalArgumentException.
		throw new IllegalArgumentException("Invalid type: "+ringtoneType);
	}

	// Returns the "listening to" text for a track: its title followed by
	// (album, artist, year) where available, and its link if it has one.
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				text = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// Example: title "T", album "A", no artist, year "1999" gives "T (A, 1999)". With
				// a link, " " and the uri follow.
				if (haveAlbum || haveArtist || haveYear)
				{
					text = text+" (";
					{
						// Example with all three: title "T", album "A", artist "B" and year "2000"
						// give "T (A, B, 2000)"; with only an artist, "T (B)".
						if (haveAlbum)
						{
							text = text+album;
							if (haveArtist)
							{
								text = text+", "+artist;
								if (haveYear)
									text = text + ", "+year;
							}
							else
							{
								if (haveYear)
									text = text + ", "+year;
							}
						}
						else if (haveArtist)
						{
							text = text+artist;
							if (haveYear)
								text = text + ", "+year;
						}
						else if (haveYear)
						{
							text = text+year;
						}
					}
					text = text+")";
				}

				// The uri is appended only for remote items, so a local file's name is never shown
				// when there is a title.
				if (item.isRemote())
				{
					String fileName = item.uri;
					if (text.length() > 0)
					{
						text = text+" ";
					}
					text = text+fileName;
				}
			}
			else
			{
				// With no title, the uri alone is used. A null item gives listening_to with "".
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
					text = item.uri;
			}
		}

		// Every path returns the text wrapped in listening_to, even when the text is empty.
		String msg = getString(R.string.listening_to, text);
		return msg;
	}

	/**
	 * Dispatches by view id. Play, pause and stop act only with a service reference. Previous and
	 * next go through the service when it plays this playlist, and otherwise only move this
	 * playlist's selection.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		final int viewId = view.getId();

		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist before the play intent, so TRACK_INDEX refers to
				// it.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Start the service playing the current track.
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio26578.this, audioService.getClass());
				// Play starts from the playlist's current index, or 0 without a playlist, and
				// unlike playTrack() it doesn't need an adapter item.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				startService(playIntent);

				getEventName();
				getString(R.string.Audio26578_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26578");
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio26578.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			{
				// Stop the service
				if(audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio26578.this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		else if (viewId == R.id.prev)
		{
			// Let the service go back if it's playing this playlist, otherwise just move the selection.
			if (isPlayingPlaylist())
			{
                // While the service plays this playlist, it moves the track. Otherwise only the
                // playlist's selection moves, and the list is redrawn.
                final Intent startIntent = new Intent(audioService.getPreviousAction(), null, Audio26578.this, audioService.getClass());
                startService(startIntent);
            }
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			// Skip to the next item.
            if (isPlayingPlaylist())
			{
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio26578.this, audioService.getClass());
                startService(nextIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL.
			ShuffleMode mode = getShuffleMode();
			if (mode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			RepeatMode mode = getRepeatMode();
			// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
			switch (mode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					// A mode outside the three leaves the button without effect.
					break;
			}
		}
	}

	private void startRefreshProgress()
	{
		// Without a menu item yet, the start is deferred. onCreateOptionsMenu() checks
		// startProgressWhenReady.
		if (refreshMenuItem != null)
		{
			// The refresh item's action view is what shows the progress; stopRefreshProgress()
			// collapses the same item.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Start once the options menu is created.
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even when there is no menu item, so a stop before the menu exists cancels a
		// deferred start.
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. With no service, or with the service on another
	 * playlist, everything shows the idle state. Otherwise it sets the bar's range and position,
	 * the times and the title, schedules progressUpdater while playing, and installs a seek
	 * listener. seekBar is looked up anew on each call, and a missing bar ends the update.
	 */
	private void updatePlaybackUi()
	{
		int seekPosition;
		int totalDuration;

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// With no service, or with the service on another playlist, the controls show the idle
		// state.
		if (audioService == null || !isPlayingPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when no view is cached, nothing is shown, or the no-track
			// text is shown. A more specific text, such as an error message, stays.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());

			seekPosition = audioService.getCurrentPosition();

			// getCurrentPosition() returns -1 when no position is known, and the bar and time then
			// show the start. Duration -1 is handled the same way below.
			if (seekPosition != -1)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			totalDuration = audioService.getDuration();
			if (totalDuration != -1)
			{
				setTotalTime(TimeFormatter.format(totalDuration));
			}
			else
			{
				setTotalTime("0:00");
			}

			// Update the seek bar every second while playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			seekBar.setProgress(0);
		}

		// A new listener replaces the old one on every update. A drag seeks only while the service
		// plays this playlist, but the time text follows the drag whenever a service reference
		// exists.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					if (audioService != null)
					{
						if (isPlayingPlaylist())
							audioService.seekTo(progress);

						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		updatePlayButtons(audioService.isPlaying());
	}

	// Loads the playlist in the background.
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// Asks the manager service to load the saved playlist file with the given max age. The
		// answer arrives as PLAYLIST_LOADED, which adopts the manager's playlist, or as
		// PLAYLIST_NOT_LOADED, which starts a fresh expansion.
		Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.action.LOAD", null, this, Audio26578_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26578_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

	// Saves the playlist in the background.
	private void savePlaylist()
	{
		// The file name matches loadPlaylist() and expandPlaylist(), so what is saved here is what
		// the next load reads.
		Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.action.SAVE", null, this, Audio26578_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26578_playlist.json");
		// The manager reads the playlist from this static field, so it must be set before
		// startService().
		Audio26578_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayButtons(boolean showPause)
	{
		// Only show the pause button while this playlist is playing.
		showPause &= isPlayingPlaylist();

		// Afterwards exactly one of play and pause is visible, provided both views exist.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleButton(ShuffleMode mode)
	{
		ImageButton imageButton;

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (mode)
			{
				// SHUFFLE keeps the current drawable and only changes the tint.
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					imageButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ
	 * only in tint.
	 */
	private void updateRepeatButton(RepeatMode repeatMode)
	{
		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This colorPrimary filter is replaced at once by the next call, so ALL_TRACKS
					// ends up with the accent tint.
					imageView.setColorFilter(ThemeUtils.getAttrColor(Audio26578.this, R.attr.colorPrimary));
					imageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Takes both modes from the getters, so the buttons follow the options file. It runs after the
	 * service connects and after a playlist arrives.
	 */
	private void updateModeButtons()
	{
		updateShuffleButton(getShuffleMode());
		updateRepeatButton(getRepeatMode());
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One toast is reused, so quick toggles replace its text instead of queueing new
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The view is cached once found. A missing view is searched for again on every call.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the saved bundle and later
	 * comparisons see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Used when playback stops. It reuses the cached bar or looks it up, and always resets the
	 * current time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	// Blinks the current time while playback is paused.
	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void stopTitleBlink()
	{
		// Visibility is restored only when the time view exists, so a stop mid-blink doesn't leave
		// the time hidden.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean cacheFileExists(String fileName)
	{
		// False when the cache service is unbound or the name is null or empty.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getPath(fileName)).exists();
	}

	// Makes the service use the given playlist, keeping its current track if it is in the playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// If the service holds some other playlist, it keeps it, and newPlaylist is not
				// handed over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// When the service's index is -1 or no longer points at its current item, the
					// item is looked up in newPlaylist, first by identity, then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied only when the service already had a playlist. With
				// none, newPlaylist is set as it is.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Toggles the visibility of the current time.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows or hides the time according to titleVisible, then flips it.
				if (titleVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service position into the bar and the time text. It stops when the service
	 * reference or seekBar is gone, and onDestroy() and onStop() clear those.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int seekPos = audioService.getCurrentPosition();
			if (seekPos != -1)
			{
				seekBar.setProgress(seekPos);
				setCurrentTime(TimeFormatter.format(seekPos));
			}
			else
			{
				// Here seekPos is -1, which the bar clamps to its minimum of 0.
				seekBar.setProgress(seekPos);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				// Reschedules itself every 1000 ms and stops once the player is no longer playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// On connect it stores the service, refreshes the controls and starts the blink for a
		// paused player. It then reconciles playlists: it adopts the service's instance when it is
		// the same list, gives its own to a service whose playlist is missing or empty, and
		// finally performs any autoplay that was waiting for the service.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
            // The reference may yield null. The code below checks audioService before each use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Update the GUI to reflect the current playback state.
			updatePlaybackUi();

			// If we left the player paused, blink the time.
			if (audioService != null && isPlayingPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startTitleBlink();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servPlaylist = audioService.getPlaylist();
				if (servPlaylist != null && servPlaylist.size() != 0)
				{
					// Use the service's copy of this playlist.
					if (playlist.isSameAs(servPlaylist))
					{
						// The activity adopts the service's instance, so shuffle, index and state
						// changes made by either side are seen by both. The adapter is switched to
						// the same instance.
						playlist = servPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						PlaylistAdapter fileListAdapter = (PlaylistAdapter)adapter;
						if (fileListAdapter != null)
							fileListAdapter.setPlaylist(servPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A requested track or start is carried out here when binding finished after
				// updatePlaylistView() ran. Both flags are cleared so the start happens once.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			updateModeButtons();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	// Defines callbacks for AudioCacheService binding.
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    // On every connection the cache service is told which cache file to use and which
	    // per-activity file to merge, and a scan of this playlist's entries starts.
	    @Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// The cache file names are set on every connection.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio26578_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			trackInfoTask = null;
		}
	};

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (audioCacheService != null) {
			if (cacheRefreshTask != null) {
				cacheRefreshTask.cancel(true);
			}
			cacheRefreshTask = new CacheRefreshTask();
			// Set before execute(), because doInBackground() reads the activity only through
			// owner.
			cacheRefreshTask.owner = this;
			cacheRefreshTask.execute();
		}
	}


	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED take the manager's static playlist,
	 * reapply the stored modes and push it to the service and the list. NOT_LOADED starts an
	 * expansion, and ERROR_EXPANDING stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Give the service the new playlist unless it is playing a different one.
				boolean samePlaylist = true;
				// samePlaylist is false when there is no service, or when the service holds a
				// different playlist. A service with no playlist counts as the same, which also
				// guarantees audioService is non-null where samePlaylist is used below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					samePlaylist = false;
				}

				// The stored modes are applied to the loaded playlist, overriding whatever modes
				// it carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio26578_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeButtons();
					// setCurrentPlaylist() inside savePlaylist() points the manager's static
					// playlist at this loaded instance.
					savePlaylist();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The controls and the paused-time blink are refreshed against the newly
					// adopted instance.
					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startTitleBlink();
						}
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as PLAYLIST_LOADED, but without the save and the playback
				// refresh; the expansion was started with SAVE_AFTER_EXPANDING.
				boolean samePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					samePlaylist = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio26578_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeButtons();

					if (samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Reached whether or not the manager had a playlist, so the spinner always stops
				// on this broadcast.
				stopRefreshProgress();
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26578.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Stop the progress icon in the Refresh action.
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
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
			String action = intent.getAction();
			if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts in the controls. State changes update the buttons, blink
	 * and title, position changes move the bar, now-playing text sets the title, and errors show
	 * their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the bound service is playing this activity's
			// playlist.
			if (!isPlayingPlaylist())
				return;

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				// Update the UI to display the new state
				String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name. Enum.valueOf throws on
				// any other name, and on null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(message);
				switch (state)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopTitleBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopTitleBlink();
						// A title is cleared on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayButtons(true);
						stopTitleBlink();

						break;

					case Paused:
						updatePlayButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

				// After any state change the list is redrawn, so its rows reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION extra moves the bar to 0.
					int seekPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.format(seekPos));
				}

				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track text. While stopped, any other shown
				// text is replaced by "".
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state2 = audioService.getState();
					if (state2 == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							title = "";
					}
				}

				setTrackTitle(title);
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
				// Registered but changes nothing; the title follows NOW_PLAYING_TEXT_CHANGED and
				// the buttons follow STATE_CHANGED.
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				// A null message leaves the current title in place.
				String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
				return;
			}
		}
    }

	/**
	 * TrackInfoMenuGroupId (6) shares the switch in onContextItemSelected() with groups 1–4 and
	 * 11–19, so it must not equal any of them.
	 */
	private final static int TrackInfoMenuGroupId = 6;
	/**
	 * Ids passed to showDialog() and removeDialog(): 2 is the track-info dialog and 3 the progress
	 * dialog shown while a lookup runs.
	 */
	private final static int TrackInfoDialogID = 2;
	private final static int TrackInfoProgressDialogID = 3;

	// Brings the cache state of the playlist's tracks in line with the cached files and the player.
	final class CacheRefreshTask extends AsyncTask<Object, String, Boolean>
	{
		/**
		 * Although the class is inner, every read of the activity goes through this field.
		 */
		Audio26578 owner;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean itemsChanged = false;

			// owner must be set before execute(). This runs off the main thread and reads the
			// activity's fields directly.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Both settings are read once per run, so a change made during the scan takes
				// effect on the next scan.
				boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
				final boolean eager = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null)
				{
					boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

					// When the service plays another playlist, an empty item stands in for the
					// current one in the isSameAs() checks below.
					AudioItem audioItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();

					AudioItem item;

					// isCancelled() is checked before each item, so a cancel(true) from onStop()
					// or from a newer scan ends the loop between items.
					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						item = owner.playlist.getItem(i);

						if (item != null)
						{
							String uri = item.uri;
							boolean itemIsVisible = item.isSameAs(audioItem);

							// This item is cached or queued.
							if (owner.audioCacheService.hasEntry(uri))
							{
								// Used without a null check because hasEntry() has just returned
								// true for the same uri.
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// A downloaded flag is cleared when caching is off or the file is
								// gone.
								if (cacheItem.cached)
								{
									// Clear the flag if the cached file no longer exists.
									if (!(cacheIsEnabled && owner.cacheFileExists(cacheItem.fileName)))
									{
										owner.audioCacheService.setInCache(uri, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED state without the flag is confirmed if the file
									// exists, and otherwise reset to NONE.
									if (cacheIsEnabled && owner.cacheFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setInCache(uri, true);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued items are handed to the download
								// queue. Live streams and non-cacheable items are skipped.
								if (eager && cacheState == CacheItem.CacheState.QUEUED)
								{
									// Start downloading queued items.
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										owner.audioCacheService.download(item.uri, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !itemIsVisible))
								{
									// PLAYING or STREAMING left on any item that is not the
									// current one becomes STOPPED.
									owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}

							// This is the current item. Set its state from the player.
							if (samePlaylist && itemIsVisible)
							{
								// The current item's state follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused. A stopped player
								// leaves it as it is.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									itemsChanged = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the downloaded flags are reconciled. Play states are
					// left alone.
					int trackCount = owner.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.audioCacheService.hasEntry(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (cacheIsEnabled && owner.cacheFileExists(cacheItem.fileName))
									{
										// Items already consistent with their files are skipped
										// and do not count as changed.
										continue;
									}
									owner.audioCacheService.setInCache(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheIsEnabled && owner.cacheFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setInCache(uri, true);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								itemsChanged = true;
							}
						}
					}
				}
			}

			return new Boolean(itemsChanged);
		}

		@Override
		protected void onPostExecute(Boolean itemsChanged)
		{
			// A cancelled task never touches the views, even if items changed.
			if (!isCancelled() && itemsChanged)
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

}
