/*
 * Shows a list of audio tracks with player controls and drives playback through a bound player
 * service, while a second bound service keeps per-track cache and download state. onCreate builds
 * the playlist directly from resource arrays or asks the playlist manager service to load or
 * expand it. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves, unbinds and unregisters them again, so audioService, audioCacheService and the receiver
 * fields are only live between those two calls. Player and playlist-manager broadcasts flow back
 * into the receivers, which refresh the seek bar, title, play/pause buttons and list rows. Shuffle
 * and repeat choices are stored in shared preferences and copied onto both the activity's playlist
 * and the service's playlist.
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
import android.graphics.Color;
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

/**
 * Audio playlist activity. Playback is handled by {@link AudioService}, bound through a
 * ServiceConnection; {@link AudioCacheService} handles downloading of audio items.
 */
public class Audio34205 extends AndromoActivity
						implements View.OnClickListener,
								   PlaylistAdapter.TrackClickListener,
								   PlaylistAdapter.TrackMenuListener,
								   ContextMenuHelper.ContextMenuListener,
								   ContextMenuHelper.ContextItemCallback
{
//-- Statics ------------------------------------------------------------------

    private static boolean sFlagEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it
     * whether the helper applies to this activity.
     */
    private static AndromoActivity.ActivityHelper sAdHelper = new AndromoActivity.ActivityHelper();

//-- Members ------------------------------------------------------------------

    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Holds the last non-white toolbar background passed to applyColors; a white background is
	 * never stored, so the music controls keep whatever background they had.
	 */
	private int toolbarBackgroundColor;
	/**
	 * At most one cache scan runs at a time: startPlaylistCacheTask replaces it and onStop cancels
	 * and clears it before the cache service is unbound.
	 */
	private CacheSyncTask             cacheSyncTask;

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// The scan reads and writes cache entries through audioCacheService, so nothing starts
		// until cacheServiceConnection has set that field; the connection callback calls this
		// method again once it has.
		if (audioCacheService != null) {
			// An earlier scan is cancelled so two scans never update the same cache entries at
			// once; its loops check isCancelled before each track and stop early.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference, so it must be
			// set before execute hands the work to a background thread.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	/**
	 * Inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads the scroll offset of its scroll view.
	 */
	private View 					  trackInfoView;
	/**
	 * Vertical scroll offset of the track info text, saved across restarts and applied by a posted
	 * scrollTo once the description has been laid out; showTrackInfo resets it to 0 for newly
	 * fetched info.
	 */
	int  		  trackInfoScrollY;
	/**
	 * These strings are what dialog 2 displays; setTrackInfo fills them and onSaveInstanceState
	 * stores each one so the dialog can be rebuilt with the same text after the activity is
	 * recreated.
	 */
	String 		  trackInfoTitle;
	String 		  trackInfoAlbum;
	String 		  trackInfoArtist;
	String 		  trackInfoYear;
	String 		  trackInfoShoutcast;
	String 		  trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; it is saved as a
	 * parcelable, and a non-null value on restore makes onCreate reload the playlist with a zero
	 * age limit.
	 */
	AudioItem     		   pendingTrackInfoItem;
	/**
	 * The running info fetch, kept so cancelling the progress dialog or destroying the activity
	 * can cancel it; showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask          trackInfoLoader;
	/**
	 * Compared by isNewTrackInfoUrl: a live stream whose uri equals this value skips the metadata
	 * fetch. Declared volatile, so a write from any thread is visible to the main thread that
	 * reads it.
	 */
	volatile String        lastInvalidTrackUrl;
	/**
	 * True when the track resource arrays can be expanded by the playlist manager; it decides
	 * whether the playlist is loaded through the manager, saved in onStop and reloaded in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, refreshAdapter and the service connection start track 0 once both a playlist and
	 * the player service exist; onCreate resets it to false.
	 */
	private boolean     autoPlayPending;
	/**
	 * Set when the activity hands over a non-configuration instance and reset in onPause.
	 */
	private boolean retainingForConfigChange;
    protected RecyclerView	          recyclerView;
    protected LinearLayoutManager     layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null when that item is removed;
     * showRefreshIndicator falls back to startProgressWhenReady while it is null.
     */
    private MenuItem                  refreshMenuItem;
    /**
     * Records a request to show the refresh progress indicator that arrived before the menu
     * existed; onCreateOptionsMenu honours it, and it is saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK button and cancel listener clear it,
     * and on restore it forces the zero-age playlist reload.
     */
    boolean showingTrackInfo;
	/**
	 * The playlist shown by the adapter. It is replaced when the manager broadcasts a loaded or
	 * expanded playlist and may be swapped for the service's own instance when the player
	 * connects.
	 */
	private Playlist currentPlaylist;
	private TrackInfoLoader playlistLoader;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays null before the
     * first connection, so every use is guarded.
     */
    private AudioService      audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Tracks whether the cache service connection is up; set on connect and cleared on disconnect
	 * and in onStop.
	 */
	private boolean cacheServiceBound;

	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text when no other description
	 * could be made.
	 */
	int nowPlayingIndex = -1;

	/**
	 * Views in this group are looked up lazily by their setters; onStop and playTrack clear
	 * seekBar or trackTitleView so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered; onStart registers
	 * only when the field is null and onStop unregisters and nulls it.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The request code (1 ringtone, 2 notification sound, 3 alarm) and track index waiting on a
     * permission dialog or the write-settings screen; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack   = -1;

	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle; saved in instance state and compared with the no_track
	 * string to decide whether the title should be refreshed or blanked.
	 */
	private String statusText;
    /**
     * Created once and reused, so a new status message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * activeColor and inactiveColor are recomputed from the toolbar theme by applyToolbarColors;
     * updateShuffleIcon and updateRepeatIcon pick between them by mode.
     */
    private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true in onServiceConnected; bindPending is set before each bindService
	 * so onStart does not bind twice. onStop unbinds when either flag is set, then clears both.
	 */
	private boolean serviceBound = false;
    private boolean bindPending  = false;

    /**
     * These flags decide which items the track context menu offers and whether a selected item
     * still acts.
     */
    private boolean ringtoneEnabled          = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled        = false;
    private boolean shareEnabled             = true;
    private boolean shareActionEnabled       = true;

	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Screen rotation read from the default display in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

    /**
     * Index taken from the launching intent's AutoPlayTrack extra. It is used once, by
     * refreshAdapter or onServiceConnected, whichever finds both playlist and service first, and
     * then reset to -1.
     */
    private int autoPlayTrackIndex = -1;


//-- AndromoActivity overrides ------------------------------------------------

	@Override protected final boolean isRootActivity() { return false; }

    /**
     * Delegates to the shared static helper with the "none" key.
     */
    @Override protected final boolean isHelperEnabled() { return sAdHelper.isEnabled(this, "none"); }

	@Override protected final String getActivityType() { return "Audio"; }

	@Override
    public final String[] getActivityClasses() {
        // The class list comes from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override protected final String getActivityTitle() {
        return getString(R.string.Audio34205_activity_title);
    }

	@Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
	
	
//-- Public Methods -----------------------------------------------------------

	/**
	 * Called when the activity is first created.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// All three receivers register with this manager in onStart, so they only receive
		// broadcasts sent within this app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio34205_activity_title);

        // The music controls layout is inflated into the stub once; if inflation returns null the
        // stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; each button lookup tolerates a layout that lacks it.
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
        // The same local is reused for the previous and next buttons; every control routes its
        // clicks to onClick, which dispatches on the view id.
        ImageButton nextButton = (ImageButton)findViewById(R.id.prev);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The list uses a vertical LinearLayoutManager; saveListState and refreshAdapter read and
		// restore its first visible position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // Set when track info was showing or being fetched before a restart; it forces a zero age
        // limit on the playlist load below.
        boolean needTrackRestore = false;

        // Restores everything onSaveInstanceState wrote; onRestoreInstanceState adds nothing, so
        // this is the only restore path.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needTrackRestore = showingTrackInfo;
            lastInvalidTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackRestore = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null status is shown again, so a first launch keeps the layout's
            // default title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		if (intent != null) {
			// -1, the default, means no track should start automatically.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, no second request is sent; its result
		// broadcast reaches PlaylistManagerReceiver, which installs the playlist.
		if (!Audio34205_PlaylistManager.isLoadingOrExpanding(this)) {
	        // Expandable playlists go through the manager asynchronously; the rest are built here
	        // from resource arrays in one step.
	        playlistExpandable = Playlist.isExpandable(this,
	                R.array.Audio34205_track_types,
	                R.array.Audio34205_track_files);
	        if (playlistExpandable) {
                needRefreshAction = true;
	            long maxAgeMillis = 86400000L; // one day
	            // The manager receives the age limit as its MAX_AGE_MILLISECS extra; a limit of 0
	            // replaces the one-day value when track info must be restored.
	            if (showingTrackInfo || needTrackRestore) {
	                maxAgeMillis = 0;
	            }
	            loadPlaylist(maxAgeMillis);
	        } else {
	            // Builds the playlist synchronously from the file, title, description and type
	            // arrays, with the stored shuffle and repeat modes, then binds the adapter at once
	            // with no manager round trip.
	            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	            expander.path = "Audio34205/playlist_254216_214224_34205";
	            expander = expander.addTracks(this,
	                    R.array.Audio34205_track_files,
	                    R.array.Audio34205_track_titles,
	                    R.array.Audio34205_track_descriptions,
	                    R.array.Audio34205_track_types);
	            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
	            expander.shuffleMode = getPlaylistMode();
	            expander.repeatMode = getRepeatMode();
	            // The class name serves as playlist id, which isSameAs comparisons with the
	            // service's playlist can then match.
	            expander.id = getClass().getName();
				currentPlaylist = expander.build();
				refreshAdapter();
	        }
		} else { // playlist manager is either loading or expanding
	        // With a saved state the flags restored from the bundle are kept; only a fresh start
	        // recomputes them.
	        if (savedInstanceState == null) {
	            playlistExpandable = Playlist.isExpandable(this,
	                    R.array.Audio34205_track_types,
	                    R.array.Audio34205_track_files);
	            needRefreshAction = playlistExpandable;
	        }
	        // If the manager is presently expanding, then show progress indicator in refresh action item
	        if (Audio34205_PlaylistManager.isExpanding(this)) {
	            showRefreshIndicator();
	        }
		}

        // Change the volume button keys to control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display can be null, in which case displayRotation stays -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}

		// White here means take the foreground colour from the toolbar theme rather than use
		// white.
		applyToolbarColors(Color.WHITE);
	}

	// Color.WHITE (-1) means: take the foreground color from the toolbar theme
	private void applyToolbarColors(int color) {
		// With white, activeColor becomes the themed text colour; when the theme attribute
		// resolves to 0 the previous activeColor is kept. Any other value is used directly.
		if (color == Color.WHITE) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			activeColor = color;
		}
		// inactiveColor defaults to activeColor and is replaced with a themed inactive shade only
		// when a toolbar theme exists.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
		}
		// Play, pause, previous, next and the time and title texts take activeColor; shuffle and
		// repeat indicators start in inactiveColor and are recoloured per mode by
		// updateShuffleIcon and updateRepeatIcon.
		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = ((TextView)findViewById(R.id.track_title));
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = ((TextView)findViewById(R.id.time_current));
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imgView = (ImageView) findViewById(R.id.prev);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.next);
		if (imgView != null) {
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = ((TextView)findViewById(R.id.time_total));
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * A white background is ignored so the controls keep their current background, while the
	 * foreground always goes through applyToolbarColors, where white means the theme colour.
	 */
	@Override protected final void applyColors(int toolbarBackgroundColor, int toolbarForegroundColor) {
		if (toolbarBackgroundColor != Color.WHITE) {
			this.toolbarBackgroundColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarBackgroundColor);
			}
		}
		applyToolbarColors(toolbarForegroundColor);
	}

	private static String getAnalyticsEventName() {
		// Lower-casing the type gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override protected void onStart()
	{
        super.onStart();

		// The default play mode is reread on every start, so a change made elsewhere takes effect
		// on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Skips binding when a connection is already up or still pending, so repeated starts do
		// not stack bindings.
		if (!serviceBound && !bindPending) {
			Intent bindIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
					AudioService.class);
			// The bind intent carries player type 0 and the START action for the player service.
			bindIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

			// Marked pending before the call so onStop knows to unbind even if the connection
			// never completes.
			bindPending = true;
			bindService(bindIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// When connected, cacheServiceConnection selects the cache file and starts the cache scan.
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		// Register Audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the player connects audioService is null, so this shows the idle state;
        // onServiceConnected calls it again with real data.
        updatePlayerControls();

	}

	@Override protected void onRestart()
	{
		super.onRestart();
        // Only expandable playlists are refreshed on restart: an expanded status triggers a new
        // expansion, a saved status reloads from file with a one-day age limit, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio34205_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L; // one day
                loadPlaylist(maxAgeMillis);
            }
        }
	}

	@Override protected void onResume()
	{
		super.onResume();

	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();

	}

	@Override protected void onPause()
	{
		super.onPause();
		// Stores the first fully visible row and playback state so refreshAdapter can scroll back
		// to the same row later.
		saveListState();
		retainingForConfigChange = false;

	}

    @Override public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override protected void onStop()
	{
		super.onStop();

        // The playlist is written only when the manager is not already saving or expanding, so two
        // writes of the same file do not overlap.
        if (playlistExpandable && !Audio34205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The scan uses the cache service, which is unbound a few steps below, so it is stopped
        // first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbinding also drops a bind that has not connected yet; both flags are cleared so the
		// next onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(playerServiceConnection);
			serviceBound = false;
            bindPending  = false;
		}
		// onStart always binds the cache service, so it is always unbound here.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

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

        // Clearing these forces fresh lookups on the next start, and a null title view makes
        // updatePlayerControls rewrite the title.
        trackTitleView = null;
        seekBar = null;

		// Collapses the refresh progress and clears any deferred request, so a stopped activity
		// does not come back with a stale spinner.
		hideRefreshIndicator();
	}

	@Override protected void onDestroy()
	{
		// The running info fetch is cancelled and the service reference dropped before
		// super.onDestroy, and the blink timer is stopped so it no longer touches this activity's
		// views.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only a pending fetch is stored; onCreate treats its presence as a reason to reload with
		// a zero age limit.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInvalidTrackUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view and written only while the dialog is
		// showing; onCreate reads the key with a default of 0.
		if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
				trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",            needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",          playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

	private void requestPlaylistExpand() {
		// Sends an EXPAND request to the manager; the result returns as a PLAYLIST_EXPANDED
		// broadcast, handled in PlaylistManagerReceiver, which installs the playlist and hides the
		// progress indicator.
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio34205_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio34205/playlist_254216_214224_34205";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The built playlist carries path, modes and id but no tracks; the manager receives it
		// through the static setter and fills it from the resource ids in the extras.
		Playlist pl = expander.build();
		Audio34205_PlaylistManager.setCurrentPlaylist(pl);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34205_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34205_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34205_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34205_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34205_playlist.json");
		// Asks the manager to write the expanded list to the playlist file once expansion
		// completes.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIndicator();
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as click, menu and context
		// listener; later calls only swap its playlist and rescan the cache state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio34205));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		startPlaylistCacheTask();
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Restores the first visible row stored by saveListState, or the top when none was
			// stored.
			int firstVisiblePos = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisiblePos);
			}
		}

		// Auto-play needs both a playlist and the player; whichever of this method and
		// onServiceConnected runs second performs it.
		if ((currentPlaylist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				// Because && binds tighter than ||, a stopped player always starts the track, a
				// paused player starts it only when it holds a different playlist, and a playing
				// player is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				// The index is consumed even when nothing was started, so an auto-play request
				// fires at most once.
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override public final void onTrackClicked(int position) {
		// Negative positions come from rows with no adapter position and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getString(R.string.Audio34205_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34205");

	}

	private void playTrack(int index) {
		if (currentPlaylist != null) {
			// The chosen index is stored on the playlist before the service receives it, so the
			// service sees the selected track as current.
			currentPlaylist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The item comes from the adapter, so an index outside the adapter's range gives no item
		// and nothing plays.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			// Without a connected player the click does nothing; autoPlayTrackIndex is not set
			// here.
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				// Playback starts from the beginning of the track and auto-resume is switched off.
				audioService.startPosition = 0;
				audioService.setAutoResume(false);
				// Playback is started through startService with the track index, so it keeps
				// running after this activity unbinds.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the title view makes updatePlayerControls look it up again and rewrite
				// the title with the new track's text.
				trackTitleView = null;
				// If the connection has dropped, the same play intent is used to bind again; the
				// controls refresh from onServiceConnected instead.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	private SharedPreferences getPrefs(){
		// A named preferences file, separate from the activity-private one saveListState uses,
		// holds the shuffle and repeat modes.
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The new mode is pushed to the service, the playlist and the icon, then persisted by enum
		// name; commit writes synchronously, so getRepeatMode sees the new value at once.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// A null or empty message shows no toast, which is how the options menu changes modes
		// silently.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			// Choosing shuffle reorders the local playlist right away; choosing sequential only
			// changes the mode flag.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		// The service's playlist can be the very object held in currentPlaylist, since
		// onServiceConnected may adopt it.
		final Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// The service's list is reshuffled only when hasSameOrder reports a different order
			// from the local list, or when there is no local list.
			if (mode == Playlist.ShuffleMode.SHUFFLE && ((currentPlaylist != null) ? !playlist.hasSameOrder(currentPlaylist) : true)) {
				playlist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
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
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A stored name must match a RepeatMode constant, since valueOf throws
			// IllegalArgumentException otherwise; with nothing stored the default is OFF.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Without a value from preferences the mode comes from the playlist, then the service,
		// then OFF.
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same scheme as getRepeatMode, defaulting to SEQUENTIAL; an unknown stored name
			// throws IllegalArgumentException.
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (currentPlaylist != null) {
				playlistMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

    private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, for example with an empty
			// list; 0 is stored instead so scrolling later targets the top.
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPosition == RecyclerView.NO_POSITION) {
				itemPosition = 0;
			}

	        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	        if (preferences != null) {
		        SharedPreferences.Editor editor = preferences.edit();
		        if (editor != null) {
			        editor.putInt("listIndex", itemPosition);
			        // The playback state and current index are stored only when a playlist exists;
			        // the list index is always stored.
			        if (currentPlaylist != null) {
				        editor.putString("playerState", currentPlaylist.playbackState.name());
				        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
			        }
			        editor.commit();
		        }
	        }

		}

    }

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is always shown as an action with its icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled) {
		    // Configure share action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
		    menu.removeItem(R.id.share);
		}
        // The refresh item is kept only for expandable playlists; a progress request that arrived
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshIndicator();
			}
		} else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass adds its own items and decides the return value.
		boolean ret = super.createOptionsMenu(inflater, menu);
		return ret;
		
	}

    /**
     * Checks the radio items matching the current shuffle and repeat modes.
     */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Set the playlist order (shuffle) menu option radio button
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
			SubMenu subMenu = item.getSubMenu();
	        if (subMenu != null) {
		        // The radio checks are recomputed from preferences every time the menu opens, so
		        // they follow changes made through the control buttons.
		        item = subMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
				        R.id.shuffle_mode_off :
				        R.id.shuffle_mode_on);
		        if (item != null) {
			        item.setChecked(true);
		        }
	        }
        }

        // Set the repeat mode menu option radio button
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode other than ALL_TRACKS or ONE_TRACK checks the "off" item.
				switch (repeatMode) {
	                case ALL_TRACKS:
		                itemId = R.id.repeat_mode_all;
		                break;
	                case ONE_TRACK:
		                itemId = R.id.repeat_mode_single;
		                break;
					default:
		                itemId = R.id.repeat_mode_off;
		                break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
 		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Respond to selection of menu items.
     */
	@Override public boolean onOptionsItemSelected(MenuItem menuItem)

    {
		// handled stays false for unmatched ids, and those fall through to the superclass.
		boolean handled = false;
		switch (menuItem.getItemId()) {

			// The repeat items act only when a playlist exists; otherwise the selection goes on to
			// the superclass.
			case R.id.repeat_mode_off: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// For the shuffle items handled stays false, so the superclass also receives the
			// selection after the mode changes.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.refresh: {
				// The list position is stored first so refreshAdapter can restore it after the
				// expanded playlist replaces the current one.
				saveListState();
				requestPlaylistExpand();

				getAnalyticsEventName();
				getString(R.string.Audio34205_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio34205");
				Analytics.trackEvent("Audio", "Refresh", null);

				handled = true;
				break;
			}
			// Stop is sent to the player as a started-service intent; without a player the item is
			// still reported as handled.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				String message = "";

				// When the player has a track, the message is "listening to" its now-playing text,
				// skipping the no_track placeholder, followed by the uri for remote tracks. For
				// example, title "Song" with remote uri "u" gives listening_to("Song") + " u".
				if(audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						 message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += track.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					message = buildTrackDescription(currentPlaylist.getCurrentItem());
				}
				// An empty message falls back to a label for nowPlayingIndex.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex));
				}
				// The text goes to a plain-text ACTION_SEND chooser.
				Intent intentShare = new Intent(Intent.ACTION_SEND);
				intentShare.setType("text/plain");
				intentShare.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intentShare);
				handled = true;
				break;
			}

		}

		return handled || super.onOptionsItemSelected(menuItem);

	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Context items carry the action as their group id and the track index as their item id; this
	 * class adds groups 1 to 4 and 6 itself, and onContextItemSelected also handles groups 11 to
	 * 19.
	 */
	private static final int TRACK_INFO_MENU_GROUP = 6;

	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;

	private static final int SHARE_MENU_GROUP = 4;

	private static final int DOWNLOAD_MENU_GROUP = 11;
	private static final int CACHE_MENU_GROUP = 12;
	private static final int DOWNLOAD_REMOVE_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_CURRENT_MENU_GROUP = 15;
	private static final int PAUSE_CURRENT_MENU_GROUP = 16;
	private static final int STOP_CURRENT_MENU_GROUP = 17;
	private static final int REWIND_MENU_GROUP = 18;
	private static final int CACHE_DELETE_MENU_GROUP = 19;


	@Override public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {

		// Items are added only for a valid index, so getItem in onContextItemSelected receives
		// indices that were valid when the menu opened.
		if ((currentPlaylist != null) && currentPlaylist.isValidIndex(trackIndex)) {
			// The header shows the track title and a track info item is offered only when the
			// playlist returns an item; otherwise a generic header is used.
			AudioItem item = currentPlaylist.getItem(trackIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item needs a phone radio as well as the feature flag.
			if (ringtoneEnabled && hasPhoneService()) {
				contextMenu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				contextMenu.add(NOTIFICATION_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				contextMenu.add(ALARM_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			// The last argument is true only when the player is playing this playlist and this row
			// is its current index.
			PlaylistAdapter.addCacheMenuItems(contextMenu, trackIndex, item, audioCacheService, audioService, isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(trackIndex));

			// Share is added last, after the cache items.
			if (shareEnabled) {
				contextMenu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		
		final int itemId = aItem.getItemId();
		
		// Items without a track index are not ours and go straight to the superclass.
		if (itemId == -1) {
			return super.onContextItemSelected(aItem);
		}

		final int itemGroup = aItem.getGroupId();
		switch (itemGroup) {

			// Track info stores the pending track and opens progress dialog 3; onPrepareDialog for
			// that id starts the actual fetch.
			case TRACK_INFO_MENU_GROUP: {
                if (currentPlaylist != null) {
                    AudioItem trackInfo = currentPlaylist.getItem(itemId);
                    if (trackInfo != null) {
                        trackInfo.type.isLiveStream();
						pendingTrackInfoItem = trackInfo;
						showDialog(3);
                    }
                }
                break;
			}

			// Setting a sound first needs permission to write system settings, which sends the
			// user to the settings screen and resumes in onActivityResult, and then storage
			// permission; the request code selects the sound type.
			case RINGTONE_MENU_GROUP: {
				if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    } else {
                        checkWriteSettingsPermission(1, itemId);
                    }
	            }
	            break;
	        }
	        case NOTIFICATION_SOUND_MENU_GROUP: {
	            if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        checkWriteSettingsPermission(2, itemId);
                    }
	            }
	            break;
	        }
	        case ALARM_SOUND_MENU_GROUP: {
	            if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        checkWriteSettingsPermission(3, itemId);
                    }
	            }
	            break;
	        }
	        // The share text describes the selected row rather than the playing track, falling
	        // back to the nowPlayingIndex label.
	        case SHARE_MENU_GROUP: {
	            if (shareEnabled) {
	                Intent intent = null;
                    if (currentPlaylist != null) {
	                    AudioItem track = currentPlaylist.getItem(itemId);
	                    if (track != null) {
	                        String message = buildTrackDescription(track);
	                        if (message.length() == 0) {
	                            message = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex));
	                        }
	                        intent = new Intent(Intent.ACTION_SEND);
	                        intent.setType("text/plain");
	                        intent.putExtra(Intent.EXTRA_TEXT, message);
	                    } else {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                	if (intent != null) {
                    	startActivity(intent);
                	}
	            }
	            break;
			}
			
			// Download-and-play works only for downloadable, non-live tracks: a PLAY intent for
			// the player, with track index, playlist id, manager prefix and title, is wrapped in a
			// PendingIntent that the cache service fires once the download completes.
			case DOWNLOAD_MENU_GROUP: {
		        if (currentPlaylist != null) {
		            AudioItem track = currentPlaylist.getItem(itemId);
		            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
	                    // A fresh request code per download keeps each track's PendingIntent
	                    // separate, since PendingIntents differing only in extras are otherwise
	                    // treated as the same one and keep the first extras.
	                    int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34205_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        // A PendingIntent for loading the playlist file travels with the play
                        // intent, so the playlist can be reloaded when playback is started later.
                        Intent loadIntent = Audio34205_PlaylistManager.createLoadIntent(this, "Audio34205_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // Started by the cache service once the download completes
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // the same request is sent as a DOWNLOAD intent with uri, autoplay
                            // flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getString(R.string.Audio34205_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio34205");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
		            }
		        }
		        break;
			}
			// Caching downloads the file without autoplay, and again only for downloadable,
			// non-live tracks.
			case CACHE_MENU_GROUP: {
		        if (currentPlaylist != null) {
		            AudioItem track = currentPlaylist.getItem(itemId);
		            if (track != null) {
			            if (track.isDownloadable() && !track.type.isLiveStream()) {
				            if (audioCacheService != null) {
					            audioCacheService.download(track.uri, false);
				            } else {
		                        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
		                        cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
		                        cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
		                        startService(cacheIntent);
				            }
			            }
		            }
		        }
	            break;
	        }
			// Cancelling a download needs the bound cache service; without it the selection does
			// nothing.
			case DOWNLOAD_REMOVE_MENU_GROUP: {
		        if (currentPlaylist != null && audioCacheService != null) {
		            AudioItem track = currentPlaylist.getItem(itemId);
		            if (track != null) {
	                    audioCacheService.cancelDownload(track.uri);
		            }
				}
	            break;
	        }
			// Both play groups restart the chosen row from the beginning through playTrack.
			case PLAY_MENU_GROUP:
			case PLAY_CURRENT_MENU_GROUP: {
				playTrack(itemId);
				getAnalyticsEventName();
				getString(R.string.Audio34205_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34205");
				break;
			}
			// Pause acts only when the player holds this playlist and the row is its current
			// track; otherwise the selection is ignored.
			case PAUSE_CURRENT_MENU_GROUP: {
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case STOP_CURRENT_MENU_GROUP: {
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Rewinding the playing row seeks the player to 0 and clears its stored progress; any
			// other row only has its stored cache progress reset. Either change redraws the list
			// so progress shown on rows updates.
			case REWIND_MENU_GROUP: {
				if (audioService != null && currentPlaylist != null) {
					boolean changed = false;
					if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deleting removes the cached file through the bound service, or sends a DELETE intent
			// for the uri when the service is not bound.
			case CACHE_DELETE_MENU_GROUP: {
		        if (currentPlaylist != null) {
		            AudioItem track = currentPlaylist.getItem(itemId);
		            if (track != null) {
			            if (audioCacheService != null) {
				            audioCacheService.deleteCachedFile(track.uri);
			            } else {
		                    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
		                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
		                    startService(cacheIntent);
			            }
		            }
		        }
	            break;
	        }
			default:
				return super.onContextItemSelected(aItem);
		}

		// Every matched group reports the item as handled, including cases where a guard skipped
		// the action.
		return true;
	}

	private void checkStoragePermission(final int requestCode, final int trackIndex) {

        // The pending request and track are stored in fields because the rationale dialog and the
        // permission callback run later and need them.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack   = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                           != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, an explanation dialog comes first; OK then requests
            // the permission using the stored request code, while Cancel or dismissing clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio34205.this,
                                                                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack   = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack   = -1;
                    }
                });
            } else {
                // Result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
            // Returns here while a request is outstanding; onRequestPermissionsResult finishes the
            // job.
            return;
        }
        // Permission already granted, so onRequestPermissionsResult() will not be called
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the sound was requested, so a later callback cannot act on stale values.
        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
	}

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the button argument; the
        // cancel listener covers back-press and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
	}

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // Ringtone
                // If request is cancelled, the result arrays will be empty.
				boolean didGet = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (didGet) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
                break;
            }

            case 2: { // Notification
				boolean didGet = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (didGet) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
                break;
            }

            case 3: { // Alarm
				boolean didGet = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (didGet) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
                break;
            }

            default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack   = -1;
    }

    private void checkWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrack   = trackIndex;

        // Positive opens the system screen for changing system settings for this package with
        // request code 50; the pending values survive until onActivityResult checks the result.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                      @Override public void onClick(DialogInterface dialog, int button) {
                          switch (button) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  // Ask the user to grant WRITE_SETTINGS permission.
                                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                  intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                  startActivityForResult(intent, 50);
                                  break;

                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                  pendingPermissionRequest = -1;
                                  pendingPermissionTrack   = -1;
                                  break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override public void onCancel(DialogInterface dialog) {
                          pendingPermissionRequest = -1;
                          pendingPermissionTrack   = -1;
                      }
                  });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M the write-settings permission is granted at install time, so true is
        // returned without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata) {
		// Loader state is cleared right away, and the dialog work is posted to mainHandler so it
		// runs on the main thread.
		trackInfoLoader = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override public void run() {
					// removeDialog discards the progress dialog entirely, so the next
					// showDialog(3) builds a new one and runs onPrepareDialog again, which starts
					// a new fetch.
					removeDialog(3);
					setTrackInfo(track, metadata);
					// New info always opens scrolled to the top, unlike a restored dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
				    showDialog(2);

					// Only the analytics label depends on whether the uri differs from
					// lastInvalidTrackUrl; the dialog is shown either way.
					if (isNewTrackInfoUrl(track.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewTrackInfoUrl(String url) {
		// A null uri is never new. With lastInvalidTrackUrl "a", "a" gives false and "b" gives
		// true; with it null, any non-null uri gives true.
		return (url != null) && !url.equals(lastInvalidTrackUrl);
	}

	@Override protected Dialog onCreateDialog(int id) {
	    // Dialogs made here are cached by id and reused until removeDialog, while onPrepareDialog
	    // runs on every show to refresh their content.
	    Dialog dialog;
	    switch (id) {
	        case 2: {
		        // The inflated view is kept in trackInfoView so onPrepareDialog and
		        // onSaveInstanceState can reach its fields and scroll position.
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				        .setTitle(R.string.track_info_dialog_title)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
				        .create();
		        break;
		    }
	        case 3: {
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override public void onCancel(DialogInterface dialog) {
	                    // Cancelling the progress dialog stops the running fetch, forgets the
	                    // pending track and removes the dialog so it is rebuilt next time; with no
	                    // fetch running nothing is cleared.
	                    if (trackInfoLoader != null) {
	                        trackInfoLoader.cancel(true);
	                        trackInfoLoader = null;
	                        pendingTrackInfoItem = null;
	                        removeDialog(3);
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

	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section is shown with its heading and divider when its text is non-empty and hidden
		// otherwise; the title always shows, using a placeholder when it is empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						((TextView) view).setText(trackInfoTitle);
					} else {
						((TextView) view).setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						((TextView) view).setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				view = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						((TextView) view).setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				view = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						((TextView) view).setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				view = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						((TextView) view).setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				view = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						((TextView) view).setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						// Restore the scroll position once the text has been laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
									@Override public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // get track info dialog
            // Showing progress dialog 3 is what starts the fetch for the pending track; a missing
            // track posts a failure task instead.
            final AudioItem track = pendingTrackInfoItem;
            if (track != null) {
				// For live streams, metadata is fetched only when the uri is new; otherwise the
				// info dialog is shown at once with empty metadata.
				if (track.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(track.uri)) {
                        pendingTrackInfoItem = track;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio34205TrackDownloadListener(this, track));
                        trackInfoLoader = task;
                        task.execute(new String[] {track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastMetadata.empty());
                    return;
				}
				// on-demand track info
				pendingTrackInfoItem = track;
                MetadataCallback listener = new Audio34205TrackInfoCallback(this, track);
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoLoader = assetTask;
					try {
						String resourcePath = track.uri;
						String assetFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
						// The playlist folder is prefixed when set: folder "f" and uri "a.mp3"
						// give "f/a.mp3", and a null or empty folder leaves "a.mp3".
						String path = (assetFolder != null) && !"".equals(assetFolder) ? assetFolder + "/" + resourcePath : resourcePath;
						// openFd throws an IOException, for example when no asset has that path,
						// which the catch below handles.
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// After a failed open the loader state is cleared and an error task is
						// posted, so the progress dialog does not wait on a task that never ran.
						trackInfoLoader = null;
                        pendingTrackInfoItem = null;

                        if (mainHandler != null) {
				            mainHandler.post(new Audio34205TrackInfoErrorTask(this, track));
                        }
                        return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoLoader = remoteTask;
				remoteTask.execute(new String[] {track.uri});
				return;
			}

		    // No track to fetch: a failure task is posted to the main thread and the event is
		    // recorded.
		    if (mainHandler != null) {
			    mainHandler.post(new Audio34205TrackInfoFailedTask(this));
		    }
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {

		// Matches the request code passed to startActivityForResult for the write-settings screen.
		final int WRITE_SETTINGS_RESULT = 50;
        if (requestCode == WRITE_SETTINGS_RESULT) {

            // The result code is ignored; the permission itself is checked again, and when granted
            // the flow continues to the storage check for the stored request.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // Without the permission the pending request is dropped.
                pendingPermissionRequest = -1;
                pendingPermissionTrack   = -1;
            }
        }

        super.onActivityResult(requestCode, result, data);
    }

    private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having phone service; only PHONE_TYPE_NONE
        // counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackAsSound(int itemId, int soundType) {

        String state = Environment.getExternalStorageState();
		// External storage must be mounted, the index valid, the track not a live stream, and for
		// ringtones a phone must exist; each failing check shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			if (currentPlaylist != null) {
				AudioItem item = currentPlaylist.isValidIndex(itemId) ? currentPlaylist.getItem(itemId) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
                        boolean hasPhoneService = hasPhoneService();
						if (hasPhoneService || soundType != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type; its outcome arrives as RINGTONE_SET or ERROR
							// broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
				            Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else { // track is null
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else { // currentPlaylist is null
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { // media state not mounted
			Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		String typeName = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used here have names; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	private String buildTrackDescription(AudioItem track) {
	    // Example: title "T", artist "A", year "Y" gives "T (A, Y)", and a remote track adds its
	    // uri, as in "T (A, Y) u". With no title only the uri is used, and a null track leaves the
	    // message empty; the result is always wrapped in listening_to.
	    String message = "";
	    if (track != null) {
	        String title = track.title;
	        if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album  = track.album;
                String year   = track.year;
	            boolean hasArtist = (artist != null) && (artist.length() > 0);
	            boolean hasAlbum  = (album != null)  && (album.length() > 0);
	            boolean hasYear   = (year !=   null) && (year.length()  > 0);
	            if (hasArtist || hasAlbum || hasYear) {
	                title += " (";
	                if (hasArtist) {
	                    title += artist;
						if (hasAlbum) {
						    title += ", " + album;
						}
						if (hasYear) {
						    title += ", " + year;
						}
                    } else if (hasAlbum) {
                        title += album;
						if (hasYear) {
						    title += ", " + year;
						}
					} else if (hasYear) {
					    title += year;
					}
	                title += ")";
	            }
	            message = title;
	            if (track.isRemote()) {
	                String url = track.uri;
	                if (title.length() > 0) {
	                    message += " ";
	                }
	                message += url;
	            }
	        } else { // no title
	            String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
	                message = track.uri;
                }
	        }
	    }
        message = getString(R.string.listening_to, message);
	    return message;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands the activity's playlist to the player and starts it at the playlist's
				// current index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getString(R.string.Audio34205_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio34205");

				}
		    } else if (id == R.id.pause) {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
	            }
			} else if (id == R.id.stop) {
	            if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			} else if (id == R.id.prev) {
	            // While the player plays this playlist, previous and next go to the player;
	            // otherwise only the local current index moves and the list is redrawn to show it.
	            if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
	            } else {
		            if (currentPlaylist != null) {
			            currentPlaylist.previous();
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.notifyDataSetChanged();
						}
		            } else {
			            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
                }
            } else if (id == R.id.next) {
	            if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
	            } else {
		            if (currentPlaylist != null) {
			            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.notifyDataSetChanged();
						}
		            } else {
			            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
                }
            }  else if (id == R.id.indicator_shuffle) {
	            // The shuffle button toggles between the two modes and shows a toast for the new
	            // one.
	            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	            } else {
		            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	            }


            }  else if (id == R.id.indicator_repeat) {
	            Playlist.RepeatMode repeatMode = getRepeatMode();
	            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
	            switch (repeatMode) {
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
	}

        private void showRefreshIndicator() {
            if (refreshMenuItem != null) {
                // Expanding the refresh item's action view shows the progress indicator.
                android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
                startProgressWhenReady = false;
            } else { // menu has not yet initialized, in which case start indicator in onCreateOptionsMenu()
                startProgressWhenReady = true;
            }
        }

        private void hideRefreshIndicator() {
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Any deferred request is dropped even when the menu item does not exist yet.
            startProgressWhenReady = false;
        }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call, so controls reappear after onStop has cleared
        // it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are active only while the player holds this playlist; otherwise everything
            // is reset to the idle state.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max and progress use the player's duration and position units, the same
                    // milliseconds formatTime receives.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was cleared, when no status exists, or
                    // when the status is still the no_track placeholder.
                    if ((trackTitleView == null) || (statusText == null) ||
                                                     statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known yet, so 0:00 is shown.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater is scheduled one second ahead and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh; it reacts only to user drags and
                // seeks the player only while it still plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                      @Override public void onStartTrackingTouch(SeekBar seekBar) {
                      }

                      @Override public void onStopTrackingTouch(SeekBar seekBar) {
                      }

                      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                          if (fromUser && audioService != null) {
                              if (isPlayingCurrentPlaylist()) {
                                  audioService.seekTo(progress);
                              }
                              setCurrentTimeText(formatTime(progress));
                          }
                      }
                  });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled seek bar at 0, play button shown, zero times, no_track
                // title and a blinking time, then the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
				}
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// Broadcasts are ignored while the player is on a different playlist, so another
			// list's state does not leak into these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state string is missing or unknown, so the service must
				// send a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the track title, the pause button and a zeroed, blinking
					// time.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startTimeBlink();
						if (seekBar != null) {
  							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the seek bar and blanks the title unless it is already the
					// no_track placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						startTimeBlink();
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing does a full refresh, which also schedules the progress updater.
					case Playing:
						isRefreshingControls();
						updatePlayerControls();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					// Paused stops the blink so the time stays visible.
					case Paused:
						updatePlayPauseButtons(false);
						stopTimeBlink();
						break;
					default:
						break;
				}

	            // Every state change redraws the list, so rows can show their new playback state.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing.
					int pos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
				} else {
					isDebugEnabled();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingEnabled();
				String trackName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; non-empty text is blanked while
				// the player is stopped and a real title is already shown.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                               (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						trackName = "";
					}
				}
				setTrackTitle(trackName);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update here
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				// A playback error replaces the title with its message.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// restart is computed before currentPlaylist is replaced: true when the player has
				// no playlist or holds the one being replaced, false when there is no player.
				boolean restart = (audioService != null) ? (audioService.getPlaylist() == null) ||
                                                            audioService.getPlaylist().isSameAs(currentPlaylist)
												   		 : false;
				// The modes stored in preferences override those read from the playlist file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Audio34205_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// refreshPlaylistState runs before the adapter swap, so the loaded list
					// already carries the player's current index and state.
					refreshPlaylistState(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to file through the manager.
                    savePlaylist();
					// A restarting player receives the new list and starts from the beginning.
					if (restart) {
					     audioService.setPlaylist(currentPlaylist);
					     audioService.startPosition = 0;
                    }
                    isRefreshingControls();
                    updatePlayerControls();
                    isDebugEnabled();
                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        stopTimeBlink();
                    }
                    isAutoPlayEnabled();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, one is expanded from resources instead.
                requestPlaylistExpand();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case except nothing is saved here, since the expand request
				// asks the manager to save after expanding; the progress indicator is hidden
				// either way.
				boolean restart = (audioService != null) ? (audioService.getPlaylist() == null) ||
                                                            audioService.getPlaylist().isSameAs(currentPlaylist)
												   		 : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Audio34205_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					refreshPlaylistState(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
					if (restart) {
					     audioService.setPlaylist(currentPlaylist);
					     audioService.startPosition = 0;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshIndicator();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only an expansion error hides the
                    // progress indicator, and loading and saving errors return without UI changes.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
							hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

	@Override public void onReceive(Context context, Intent intent) {
		isAutoPlayEnabled();
	}
    }

    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference comes from the binder's serviceRef and can be null, so later
            // steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls refresh first; if the player is paused on this playlist the time blink is
            // stopped so the time stays visible.
            updatePlayerControls();
            isDebugEnabled();
            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                stopTimeBlink();
            }

			if ((currentPlaylist != null) && (audioService != null)) {

				// Hand our playlist to the service unless it already has one; if it has the
				// same list, adopt the service's copy.
				Playlist playlist = audioService.getPlaylist();
				// A player that already holds a non-empty list keeps it; when it is the same list
				// the activity adopts the player's instance so both share one current index, and a
				// different list is left unchanged.
				if ((playlist != null) && (playlist.size() != 0)) {
		            if (currentPlaylist.isSameAs(playlist)) {
						currentPlaylist = playlist;
		                audioService.startPosition = 0;
		                audioService.setAutoResume(isAutoPlayEnabled());
		                isAutoPlayEnabled();

			            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			            if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					// An empty or missing player playlist is replaced with the activity's list,
					// starting from the beginning.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(isAutoPlayEnabled());
				}
				isAutoPlayEnabled();

				// Auto-play follows the same rules as refreshAdapter and is consumed here if the
				// playlist arrived first.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are refreshed even without a playlist, using the stored modes.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
            
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

	/**
	 * Reconciles the cache state of each playlist track with the cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startPlaylistCacheTask before execute.
		 */
		Audio34205 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread and redraws the list only when the scan changed something.
			Boolean updatedUI = (Boolean) result;
			if (!isCancelled() && updatedUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The scan runs on a background thread and reads playlist and services through the
			// activity reference.
			Playlist playlist = activity.currentPlaylist;
			boolean updatedUI = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean canUseCachedFiles = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				AudioCacheService cache = activity.audioCacheService;
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist an empty item is used, so no row counts as current.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					updatedUI = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.currentPlaylist.getItem(i);
						if (track != null) {
							String url = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							// Entries marked cached but whose file is missing, or caching
							// disabled, lose the flag; DOWNLOADED entries become cached when their
							// file is present and revert to NONE otherwise.
							if (cache.hasEntry(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.cached) {
									if (!(canUseCachedFiles && activity.isCachedFilePresent(url))) {
										cache.setInCache(url, false);
										updatedUI = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canUseCachedFiles && activity.isCachedFilePresent(url)) {
										cache.setInCache(url, true);
									} else {
										cache.setState(url, CacheItem.CacheState.NONE);
									}
									updatedUI = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded again when auto-download is
								// enabled, for downloadable non-live tracks.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										cache.download(track.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrent)) {
									cache.setState(url, CacheItem.CacheState.STOPPED);
									updatedUI = true;
								}
							}
							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED when paused; any other player state leaves it
							// untouched.
							if (isSamePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cache.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										cache.setState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cache.setState(url, CacheItem.CacheState.PAUSED);
								}
								updatedUI = true;
							}
						}
					}
				} else {
					// Without a player only the cached flag and DOWNLOADED state are reconciled;
					// entries that already agree are skipped so updatedUI stays false for them.
					int count = activity.currentPlaylist.size();
					updatedUI = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.currentPlaylist.getItem(i);
						if (track != null) {
							String url = track.uri;
							if (cache.hasEntry(url)) {
								CacheItem cacheItem = cache.getItem(url);
								if (cacheItem.cached) {
									if (canUseCachedFiles && activity.isCachedFilePresent(url)) {
										continue;
									}
									cache.setInCache(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canUseCachedFiles && activity.isCachedFilePresent(url)) {
										cache.setInCache(url, true);
									} else {
										cache.setState(url, CacheItem.CacheState.NONE);
									}
								}
								updatedUI = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(updatedUI);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheServiceBound = true;

	        // The cache file is selected and the merge load requested before the scan starts, so
	        // the scan runs against that cache.
	        audioCacheService.selectCache("audio_cache.dat");
	        audioCacheService.loadForMerge("Audio34205_cache.dat");
	        startPlaylistCacheTask();
	        isAutoPlayEnabled();
		}

        @Override public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
		    // Clears the cache flag and the loader reference.
		    playlistLoader = null;
		    isAutoPlayEnabled();
		}
	};

    // Blinks the current time while playback is not running
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            // Each tick flips the current-time view between visible and invisible; with no view
            // looked up yet the tick does nothing.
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

    private Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                // position update at 1sec ticks
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        // With position -1 the seek bar clamps the value to its minimum of 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
					return;
				}
				isDebugEnabled();
			}
		}
	};

	private void loadPlaylist(long maxAgeMillis) {
        // trigger load from file
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.action.LOAD", null, this,
                                   Audio34205_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34205_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
	}

	private void savePlaylist() {
        // trigger save to file
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34205.PlaylistManager.action.SAVE", null, this,
                                   Audio34205_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34205_playlist.json");
        // The manager reads the list through the static setter, so it is set before the SAVE
        // request starts.
        Audio34205_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
	}

    private void updatePlayPauseButtons(boolean isPlaying) {
        // show the pause button only while this playlist is playing
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
	    ImageButton button = null;
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (button != null) {
		    // default falls into SEQUENTIAL, so any mode other than SHUFFLE shows the plain icon
		    // in inactiveColor; SHUFFLE keeps the current drawable and uses activeColor.
		    switch (mode) {
			    default:
			    case SEQUENTIAL:
				    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				    break;
			    case SHUFFLE:
				    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				    break;
		    }
	    }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
	    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
	    if (view != null) {
		    switch (mode) {
			    case OFF:
				    // OFF and unknown modes use the plain icon in inactiveColor, ONE_TRACK the
				    // repeat-one icon in activeColor.
				    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				    break;
			    case ONE_TRACK:
				    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				    break;
			    case ALL_TRACKS:
				    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				    // The second setColorFilter call replaces the first, so ALL_TRACKS ends up in
				    // activeColor.
				    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				    break;
			    default:
				    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				    break;
		    }
	    }
    }

    private void showToast(String message) {
	    // Empty messages are ignored; otherwise the one reused toast takes the new text and is
	    // shown again.
	    if ((message != null) && (message.length() > 0)) {
		    if (statusToast == null) {
			    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		    }
		    if (statusToast != null) {
			    statusToast.setText(message);
			    statusToast.show();
		    }
	    }
    }

    private void setTotalTimeText(String seconds) {
        // The view is looked up once and cached; a layout without it makes this a no-op.
        if (totalTimeView == null) {
	        totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(seconds);
        }
    }

    private void setCurrentTimeText(String seconds) {
        if (currentTimeView == null) {
	        currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(seconds);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}

    private void startTimeBlink() {
        // Blinking needs currentTimeView, which setCurrentTimeText looks up first; the view starts
        // visible before the first tick.
        if (blinkTimer != null && currentTimeView != null) {
		    blinkTimer.start();
		    currentTimeView.setVisibility(View.VISIBLE);
	    }
    }

    private void stopTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a cache service or for a null or empty name; otherwise checks for a file
        // at the path the service maps the name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Only metadata other than the ShoutcastMetadata.empty() reference adds listener details. A
     * description is appended after a blank line, for example "T" and "D" give "T\n\nD". Artist,
     * album and year are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem track, ShoutcastMetadata metadata) {
        // The empty metadata value is recognised by reference, so only a real result adds listener
        // details.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // The song title follows two line separators, for example "Track" and "Song" give
                // "Track\n\nSong" where the separator is "\n".
                trackInfoTitle = track.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // status is treated as a flag: any non-zero value shows the online status.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes straight from the track and may be null, which onPrepareDialog
        // treats as absent.
        trackInfoDescription = track.description;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Keeps the player's current track when the freshly loaded playlist matches the one it is playing
    private void refreshPlaylistState(Playlist playlist) {
        // Runs only with a player and a playlist; in every path that does not return early, the
        // player ends up holding the given playlist and starting from the beginning.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the player's list differs from both the current and the new playlist, it is
                // left alone and the method returns without changing anything.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The player's index is trusted when it points at the player's current item;
                    // otherwise the item is searched in the new list, first by item, then by uri.
                    // For example, index 3 holding a different item triggers the search.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = playlist.indexOf(item);
                            if (position == -1) {
                                position = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // Only a valid index is applied, so a track missing from the new list leaves
                    // its current index unchanged.
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // The new list also takes the player's current playback state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private static boolean isRefreshingControls() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    @Override protected void onUserLeaveHint() {
    }

}
