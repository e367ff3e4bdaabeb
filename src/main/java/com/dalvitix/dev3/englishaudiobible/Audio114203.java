/*
 * Runs the playlist screen for one audio section: a track list, transport controls and a seek bar,
 * with playback handled by AudioService and downloads by AudioCacheService, both bound in onStart
 * and unbound in onStop. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio114203_PlaylistManager. That manager passes the result
 * back through its static current-playlist slot and a local broadcast, which
 * PlaylistManagerReceiver adopts. When the player service holds a playlist that isSameAs this
 * screen's, the screen adopts the service's instance, so list highlighting and playback act on one
 * object. Shuffle and repeat modes persist in named shared preferences, while list scroll and
 * playback state go to the activity's own preferences. Track info lookups run as async tasks
 * behind managed dialog 3 (progress) and show their result in dialog 2.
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

public class Audio114203 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	/**
	 * File name the playlist manager saves to and loads from; load, save and expand requests all
	 * pass this name, so they refer to one file.
	 */
	private static final String savedPlaylistFileName = "Audio114203_playlist.json";
	private static boolean autoStart = true;
	/**
	 * Static helper shared by every instance of this activity; isHelperEnabled asks it with the
	 * key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * Last background color given to the controls bar by applyColors; it is only updated when the
	 * caller passes something other than -1.
	 */
	private int controlsColor;
	/**
	 * Text last put in the title slot by setTrackTitle, including the no_track placeholder; it is
	 * saved in instance state and compared against the placeholder to decide whether a new
	 * now-playing text may replace it.
	 */
	private String statusText;
	
	/**
	 * Obtained in onCreate. Every receiver below is registered and unregistered through it, so
	 * only broadcasts sent inside this process reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	// Player state
	private AudioService audioService;
	/**
	 * serviceBinding is true from bindService until the connection, then serviceBound takes over.
	 * onStart checks both so it never binds twice, and onStop unbinds when either is set.
	 */
	private boolean serviceBound;
	/**
	 * Set in cacheConnection.onServiceConnected and null until then; while null, the cache menu
	 * actions fall back to sending intents to the service.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * At most one cache scan is kept here; startPlaylistCacheTask cancels the old one before
	 * starting another, and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	
	protected RecyclerView trackList;
	/**
	 * Kept so savePlaylistState can read the first fully visible row and refreshPlaylistView can
	 * scroll back to it.
	 */
	protected LinearLayoutManager trackLayoutManager;
	
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it, and it survives recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh item; it is only set true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the result dialog 2 is showing; OK or cancel on that dialog clears it. In
	 * onCreate a restored true value makes loadPlaylist use a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays. They are filled by setTrackInfo or the
	 * metadata callback and saved in instance state, so onPrepareDialog can rebuild the dialog
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the description area, read from the dialog in onSaveInstanceState and
	 * reapplied in onPrepareDialog; reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info lookup is queued or running. onPrepareDialog for dialog 3 reads it to start
	 * the lookup, and because it is parcelled into the saved state a recreated activity repeats
	 * the lookup when dialog 3 is prepared again.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when a result arrives.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A uri that isValidInfoUrl rejects; a live stream with this uri gets empty info instead of a
	 * fetch. It is volatile, so a write from another thread is visible on the UI thread.
	 */
	volatile String lastInvalidInfoHtml;

	/**
	 * Playlist this screen shows. It may be replaced by the service's instance (playerConnection)
	 * or by the manager's result (PlaylistManagerReceiver), so never cache it across those
	 * callbacks.
	 */
	private Playlist playlist;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * refreshPlaylistView and playerConnection first sees both a playlist and the service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack;
	/**
	 * When true, track 0 is played once the playlist and service are both ready; onCreate sets it
	 * false.
	 */
	private boolean playFirstOnLoad;
	/**
	 * True when the track resources call for the manager to build the playlist; restored from the
	 * saved state so a recreated activity does not re-read resources while the manager is busy.
	 */
	private boolean playlistExpandable;
	private TrackInfoLoader pendingLoader;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;	

	/**
	 * Views below are found lazily and cached. onStop clears titleView and seekBar so the next
	 * start looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Passed to TrackLabels.getLabel to make the fallback share text when no track text is
	 * available; -1 by default.
	 */
	int stationId;
	
	// Permission handling
	private int pendingPermissionRequest;
	/**
	 * A permission flow in progress: type 1 ringtone, 2 notification, 3 alarm, plus the track
	 * position, or -1 for none. The type doubles as the permission request code, so
	 * onRequestPermissionsResult knows which sound to set.
	 */
	private int pendingPermissionTrack;
	
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType;
	
	/**
	 * One toast is reused, so quick toggles of shuffle or repeat replace the visible text instead
	 * of queueing several toasts.
	 */
	private Toast toast;
	
	/**
	 * accentColor marks active controls and tintColor the inactive shuffle or repeat indicator.
	 * Both start as mostly opaque white (alpha 0xdf) until applyTheme replaces them.
	 */
	private int accentColor;
	private int tintColor;
	
	private boolean serviceBinding;
	
	/**
	 * Switches for the context menu entries: ringtone, notification and alarm are off, share is
	 * on. The same flags guard the matching actions in onContextItemSelected.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;

	/**
	 * When true, the share item is shown as an always-visible action; otherwise it is removed from
	 * the options menu.
	 */
	private boolean showShareAction;
	
	/**
	 * blinkOn is the visibility the next blink tick applies to the current-time label; the blinker
	 * flips it on each tick while playback is paused.
	 */
	private boolean blinkOn;
	private BlinkTimer blinker; 
	
	/**
	 * Bound to the main thread, on which the framework constructs activities; lookup callbacks
	 * post their UI work through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Screen rotation read in onCreate from the default display; -1 until then.
	 */
	private int displayRotation;
	
	/**
	 * Sets the defaults before onCreate runs; the permission and track fields use -1 to mean none.
	 */
	public Audio114203() {
		streamType = PlayerType.STREAM;
		toast = null;
		accentColor = 0xdfffffff;
		tintColor = 0xdfffffff;
		stationId = -1;
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
		serviceBound = false;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false; 
		shareEnabled = true;
		showShareAction = true;
		blinkOn = false;
		// Each blinker tick shows or hides the time label by blinkOn and then flips it; until
		// currentTimeView has been looked up, ticks change nothing, not even blinkOn.
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				// Make the time label blink when playback is paused.
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		displayRotation = -1;
		autoPlayTrack = -1;
	}
	
	@Override
	protected final boolean isHelperEnabled() {
		// The base activity asks this to decide whether the shared helper applies to this screen.
		return helper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses() {		
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio114203_activity_title);
	}
	
	@Override
	protected final boolean isRootActivity() {
		return false;
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Calls the base onCreate first, so the layout exists before the views below are looked
		// up.
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio114203_activity_title);

		// Set up controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// Inflates the controls layout into the stub; with NO_ID as the inflated id, the
			// inflated root keeps the id from its own layout. If inflate gives nothing back, the
			// stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because setPlayButtonState toggles them
		// often; all control clicks go to onClick, which dispatches by view id.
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
		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip a full relayout when rows change; the list is
		// assumed to fill its given space whatever the adapter holds.
		trackList.setHasFixedSize(true);		
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);		
		
		boolean restoredTrackInfo = false;
		// Restores the UI and track info state written by onSaveInstanceState; on a fresh start
		// these fields keep their defaults.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastInvalidInfoHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a lookup was in progress; restoredTrackInfo then
			// forces the playlist load below to use a maximum age of 0.
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status back at once so the title does not flash the layout's default
			// text before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent; the index is used only after both the playlist and the
			// service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);			
		}
		
		// Cleared on every create; nothing in this method sets it again.
		playFirstOnLoad = false;
		// Set up the content area.
		if (!Audio114203_PlaylistManager.isLoadingOrExpanding(this)) {
			// Manager isn't refreshing, update the playlist view ourselves.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio114203_track_types, R.array.Audio114203_track_files);
			// The expandable path hands the work to the manager service and waits for its
			// broadcast; the other path builds the playlist here from four parallel resource
			// arrays and shows it at once.
			if (playlistExpandable) {
				// Reload the playlist file if it is older than 24 hours (always when track info is being shown).
				needRefreshAction = true;			
				// For example, 24 * 60 * 60 * 1000 = 86,400,000 ms. When track info is showing or
				// being fetched, the age is 0 instead.
				long maxAge = (showingTrackInfo || restoredTrackInfo) ? 0L : 24 * 60 * 60 * 1000L; 
				loadPlaylist(maxAge);
			} else {
				// Builds the playlist directly with the same path, load mode and
				// preference-derived shuffle and repeat modes that expandPlaylist uses; the id is
				// this class's fully qualified name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio114203/playlist_254216_214224_114203";
				expander = expander.addTracks(this, R.array.Audio114203_track_files, R.array.Audio114203_track_titles,
						R.array.Audio114203_track_descriptions, R.array.Audio114203_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, so its broadcast will bring the playlist. On a fresh
			// start the flags come from the resources; after recreation they were restored from
			// the bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio114203_track_types, R.array.Audio114203_track_files);
				needRefreshAction = playlistExpandable;				
			}
			// Shows progress only during expansion; a plain load has no spinner.
			if (Audio114203_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Match volume rocker buttons to the streaming music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads an ad into the content ad layout; refreshAds repeats the same call.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Stores the current rotation; if the window manager gives no default display,
		// displayRotation stays -1.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 asks applyTheme to take the accent from the toolbar theme rather than from a given
		// color.
		applyTheme(-1);		
	}
	
	/**
	 * With -1, the accent is the toolbar theme's text color, and any other value is used as the
	 * accent itself. Since opaque white is 0xFFFFFFFF, which is -1 as an int, it selects the theme
	 * path. The tint is the theme's inactive variant of the accent, or the accent itself when no
	 * toolbar theme resolves. Transport buttons and time labels get the accent, and the shuffle
	 * and repeat indicators get the tint until their update methods recolor them.
	 */
	private void applyTheme(final int theme) {
		if (theme == -1) {
			final int resId =  ThemeUtils.getThemeResId(Audio114203.this, R.attr.toolbar_theme);
			if (resId != 0) {
				final Context toolbarColor = ThemeUtils.getThemedContext(Audio114203.this, resId);
				accentColor = ThemeUtils.getTextColor(toolbarColor);
			}
		} else {
			accentColor = theme;
		}
		tintColor = accentColor;
		// The toolbar theme is resolved again here because the -1 branch may not have run, and the
		// inactive color is needed in both cases.
		final int resId =  ThemeUtils.getThemeResId(Audio114203.this, R.attr.toolbar_theme);
		if (resId != 0) {
			final Context toolbarColor = ThemeUtils.getThemedContext(Audio114203.this, resId);
			tintColor = ThemeUtils.getInactiveColor(toolbarColor, accentColor);
		}
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView track_title = (TextView) findViewById(R.id.track_title);
		if (track_title != null) {
			track_title.setTextColor(accentColor);
		}
		final TextView time_current = (TextView) findViewById(R.id.time_current);
		if (time_current != null) {
			time_current.setTextColor(accentColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		// Indicators start in the inactive tint; updateShuffleIndicator and updateRepeatIndicator
		// switch them to the accent when a mode is on.
		if (indicator_shuffle != null) {
			indicator_shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator_repeat != null) {
			indicator_repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView time_total = (TextView) findViewById(R.id.time_total);
		if (time_total != null) {
			time_total.setTextColor(accentColor);
		}
	}
	
	@Override
	protected final void applyColors(final int backgroundColor, final int color) {		
		// -1 leaves the controls background as it is; the text color still goes through
		// applyTheme.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			final LinearLayout music_controls = (LinearLayout)(findViewById(R.id.music_controls));
			if (music_controls != null) {
				music_controls.setBackgroundColor(controlsColor);
			}
		}

		applyTheme(color);		
	}
	
	private static String getEventPrefix() {
		// Always returns "audio_event".
		return ("Audio".toLowerCase() + "_event");
	}
	
	private boolean isCurrentPlaylistPlaying() {
		// True only when the service is bound and its playlist isSameAs this screen's. It does not
		// look at playback state, so a paused or stopped service still counts. Most UI updates and
		// broadcast handling depend on this check.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}
	
	@Override
	protected void onStart() {
		Intent intent;

		super.onStart();
		
		// Get the player type from the preferences.
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to our service so we can communicate with it.
		if (this.serviceBound == false && this.serviceBinding == false) {
			// Marks the binding before bindService, so a playTrack call arriving before the
			// connection does not bind a second time.
			this.serviceBinding = true;
			intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			// PLAYER_TYPE 0 is the only player type this screen sends.
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		// Unlike the player, the cache service is bound on every start without a guard; onStop
		// unbinds it each time, so the two calls stay paired.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		
		// Set up broadcast listeners for playback, ringtone and playlist messages.
		if (this.audioReceiver == null) {
			// Playback broadcasts: state, now-playing text, position, track change and error.
			// AudioServiceReceiver ignores them unless this screen's playlist is the one playing.
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, filter); 
			}
		}
		if (this.ringtoneReceiver == null) {
			// Ringtone results from SetRingtoneService, which setSound starts.
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter); 
			}
		}
		if (this.playlistReceiver == null) {
			// Playlist manager results: load, failed load, save, expand and error. These drive
			// which playlist this screen shows.
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter); 
			}
		}
		// The player service is usually not connected yet at this point, so this mostly shows the
		// disabled state; playerConnection refreshes again once it connects.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// If we were waiting for a playlist to expand, update status.
		if (playlistExpandable) {
			AdManager.refresh();
			
			final PlaylistStatus status = Audio114203_PlaylistManager.getStatus(this);
			// EXPANDED starts a new expansion and SAVED reloads the saved file if it is under 24
			// hours (86,400,000 ms) old. Any other status leaves the playlist as is.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAge);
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

		// Writes scroll position and playback state to the activity preferences on every pause, so
		// refreshPlaylistView can restore the scroll later.
		savePlaylistState();
		
		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Skipped while the manager is saving or expanding, so two writes to the same file do not
		// overlap; after an expansion the manager saves by itself.
		if (this.playlistExpandable && !Audio114203_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		
		if (this.cacheTask != null) {
			// Cancels the scan; its loop checks isCancelled for each item and onPostExecute skips
			// the list refresh.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
		// Unbind from player service.
		if (this.serviceBound == true || this.serviceBinding == true) {
			// Unbinds whether the connection finished or is still pending, and clears both flags
			// so the next onStart binds again.
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// Paired with the bindService in onStart. The cache service was also started, so a
		// download keeps running after this unbind.
		unbindService(cacheConnection);
		cacheBound = false;
		
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(audioReceiver); 
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver); 
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver); 
			this.playlistReceiver = null;
		}		
		
		// Forget components of the UI we touched.
		this.titleView = null;
		this.seekBar = null;
		
		// Collapses the refresh item and clears startProgressWhenReady; onRestart or the manager's
		// next broadcast decide whether it spins again.
		stopRefreshSpinner();
	}
	
	@Override
	protected void onDestroy() {
		
		// A lookup still running would otherwise post its result to a finished activity.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;

		// Stops the blink ticks so they no longer touch the time label.
		if (this.blinker != null) {
			this.blinker.stop();
		}
		super.onDestroy();
	}
		
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Written only when a lookup is pending, because onCreate treats the mere presence of this
		// entry as a lookup that must be repeated.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", lastInvalidInfoHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll is read from the live dialog only while it is showing; otherwise no value is
		// written and onCreate falls back to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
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
		// statusText lets onCreate put the last title back before the service reconnects.
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Places an empty playlist with the same path, modes and id into the manager's static slot,
	 * then asks the manager to expand the four resource arrays into it and save the result to
	 * savedPlaylistFileName. The result arrives as PLAYLIST_EXPANDED through
	 * PlaylistManagerReceiver, which also stops the spinner started here.
	 */
	private void expandPlaylist() {
		
		final Intent refreshIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio114203_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio114203/playlist_254216_214224_114203";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio114203_PlaylistManager.setCurrentPlaylist(expander.build());
		refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114203_track_files);
		refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114203_track_titles);
		refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114203_track_descriptions);
		refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114203_track_types);	
		refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", savedPlaylistFileName);
		refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(refreshIntent);				
			
		startRefreshSpinner();	
	}
	
	/**
	 * The first call attaches a PlaylistAdapter and later calls hand the adapter the new playlist.
	 * Each call starts a cache scan, scrolls to the saved row and then deals with any pending
	 * autoplay. It does nothing before onCreate has found the list view.
	 */
	private void refreshPlaylistView() {
		
		if (this.trackList == null) {
			return;
		}
		
		if (this.trackList.getAdapter() == null) {
			this.trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114203));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist); 
			}
		}
		startPlaylistCacheTask();
		
		// Restore last scroll position.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by savePlaylistState in onPause; without a saved value the
			// list opens at row 0.
			final int scrollPos = prefs.getInt("listIndex", 0);
			if (this.trackLayoutManager != null) {
				this.trackLayoutManager.scrollToPosition(scrollPos);
			}
		}
					
		// If a track change was attempted before the playlist was ready, try to handle
		// it now.
		if (this.playlist != null && audioService != null) {
			// Autoplay only starts when the service is stopped, or paused on another playlist. For
			// example, with autoPlayTrack 3 and the service stopped, track 3 plays; if the service
			// is already playing, the index is dropped and nothing changes.
			if (this.autoPlayTrack >= 0) {
				final boolean playlistIsCurrentSource = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrentSource)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without autoplay or playFirstOnLoad this returns early, leaving playFirstOnLoad
				// as it is.
				if (!this.playFirstOnLoad) {
					return;
				}
				final boolean playlistIsCurrentSource = playlist.isSameAs(audioService.getPlaylist());				
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrentSource)){
					this.playTrack(0);
				}
			}
			this.playFirstOnLoad = false;
		}
	}
	
	@Override
	public final void onTrackClicked(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getString(R.string.Audio114203_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio114203");
	}

	/**
	 * Moves this playlist's current index first, so the list highlights the chosen row even when
	 * playback cannot start. Playback needs both an item at that index and a bound service; the
	 * service then gets this playlist and a play intent carrying TRACK_INDEX. If the connection is
	 * not finished, the method binds and leaves the UI refresh to onServiceConnected.
	 */
	private void playTrack(final int trackIndex) {

		// Set the current playlist index to the given track index.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		
		if (adapter != null) { 
			item = adapter.getItem(trackIndex);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// Starts the track from its beginning and turns auto-resume off, so a chosen track
			// never picks up from a saved position.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces refreshPlayerUi to look the title view up again and replace its text with the
			// new track's.
			this.titleView = null;	
			if (this.serviceBound == false) {
				this.serviceBinding = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlayerUi();
		}							
	}
	
	/**
	 * A named preferences file for the shuffle and repeat modes; the scroll position and playback
	 * state go to getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to this playlist, which may be one object, then updates
	 * the indicator and saves the mode name under REPEAT_MODE. commit writes synchronously, so
	 * getRepeatMode sees the new value at once. A null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Shuffles this playlist and, separately, the service's playlist, then saves the mode under
	 * PLAYLIST_MODE. Switching back to SEQUENTIAL only changes the mode field and does not reorder
	 * either playlist here.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// Shuffle the service's playlist unless it is the very same instance already shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * With preferences available, the stored name, or OFF by default, is always found, so the
	 * fallbacks only run when getPrefs gives null. A stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = this.getPrefs();

		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Works like getRepeatMode: the PLAYLIST_MODE preference defaults to SEQUENTIAL, and the
	 * fallbacks only run when there are no preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final SharedPreferences prefs = this.getPrefs();
		
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode
					.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (shuffleMode);
	}
	
	private void savePlaylistState() {
		if (this.trackLayoutManager != null) {
			// NO_POSITION (-1) occurs when no row is fully visible, for instance on an empty list
			// or a row taller than the screen, and is stored as 0.
			int firstListItemPosition = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstListItemPosition == RecyclerView.NO_POSITION) {
				firstListItemPosition = 0;
			}
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstListItemPosition);
					// Save player state information only when a playlist is active.
					if (this.playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	
	/**
	 * The share item is forced into the toolbar or removed, depending on showShareAction. The
	 * refresh item is kept and remembered only for expandable playlists; a spinner requested
	 * before the menu existed is started now that the item is available.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuItem item;
		
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.showShareAction) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (this.needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Completion is handed to the base class's createOptionsMenu along with this inflater.
		return super.createOptionsMenu(inflater, menu);
	}	

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always match the
	 * saved preferences, even after the indicators changed them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu submenu;
		MenuItem item;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				int menuId;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				} else {
					menuId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				// The switch maps each repeat mode to its submenu entry; a mode without its own
				// entry falls back to the "off" entry.
				int menuId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						{
							menuId = R.id.repeat_mode_off;
						}
						break;

					case ONE_TRACK:
						{
							menuId = R.id.repeat_mode_single;
						}
						break;

					case ALL_TRACKS:
						{
							menuId = R.id.repeat_mode_all;
						}
						break;

					default:
						{
							menuId = R.id.repeat_mode_off;
							break;
						}
				}
				item = submenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;

		switch (id) {
		// The shuffle cases leave handled false, so the base class also sees the item after the
		// mode is set. The repeat cases need a playlist and are left to the base class without
		// one.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			// The "go to current track" entry only shows a no-current-track message.
			final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
			toast.show();
			handled = true;
			break;
			
		case R.id.refresh:
			// Saves the scroll position before expanding, so the rebuilt list can return to the
			// same row.
			this.savePlaylistState();
			expandPlaylist();
			getEventPrefix();
			this.getString(R.string.Audio114203_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio114203");
			Analytics.trackEvent("Audio", "Refresh", null);
			handled = true;
			break;
			
		case R.id.stop:
			if (this.audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		case R.id.share:
			// The share text uses the service's now-playing text unless it is empty or the
			// no_track placeholder, plus the uri for a remote item. Without a service track it
			// describes this playlist's current item, and if all that yields nothing it falls back
			// to the station label.
			String desc = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					desc = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				desc = getNowPlayingText(playlist.getCurrentItem());
			}
			
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to, TrackLabels.getLabel(this, stationId));
			}
				
			final Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
			startActivity(sendIntent);
			
			handled = true;
			break;
			
		case R.id.repeat_mode:
		case R.id.shuffle_mode:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * The menu item id carries the track position and the group id carries the action: 6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share; addCacheMenuItems adds the cache entries that
	 * onContextItemSelected handles as groups 11 to 19. An invalid position leaves the menu empty.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones are offered only on devices with a phone radio, or when the telephony
			// service is unavailable.
			if (this.ringtoneEnabled && isCellularPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			// The last argument tells the adapter whether this row is the track the service is
			// playing from this playlist, so it can offer pause, stop or reset instead of download
			// entries.
			PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position));
			if (this.shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		
		// The item id holds the track position.
		final int id = item.getItemId();
		// Items with id -1 were not added by onCreateTrackContextMenu, since that method always
		// uses the row position as the id.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		
		final int groupId = item.getGroupId();
		// Only records the item and shows progress dialog 3; onPrepareDialog for that dialog
		// starts the actual lookup.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					this.pendingItem = audioItem;
					this.showDialog(3);
				}
			}
			return true;
		}
		
		Intent shareIntent = null;
		boolean result = false;
		
		switch (groupId) {
			// Groups 1 to 3 first need the system write-settings permission. If it is granted, the
			// storage step runs now; otherwise the settings screen is offered, and
			// onActivityResult resumes with the storage step.
			case 1:
				if (this.ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, id);
						break;
					}
					requestSettingsPermission(1, id);
				}
				break;
				
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, id);
						break;
					}
					requestSettingsPermission(2, id);
				}
				break;
				
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, id);
						break;
					}
					requestSettingsPermission(3, id);
				}
				break;
				
			case 4:
				// Shares the row's descriptive text, or the station label when that text is empty,
				// as plain text through the system chooser.
				if (this.shareEnabled) {
					if (this.playlist != null) {
						final AudioItem itemToShare = this.playlist.getItem(id);
						if (itemToShare != null) {
							final String text = getNowPlayingText(itemToShare);
							final String desc = text.length() == 0
									? getString(R.string.listening_to, TrackLabels.getLabel(this, stationId)) : text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
				
			// Download and then play: builds a play intent for AudioService with the track,
			// playlist id and manager prefix, plus a PendingIntent that reloads the saved playlist
			// through the manager. The cache service receives the play PendingIntent to fire once
			// the file is downloaded.
			case 11:
				if (this.playlist != null) {
					final AudioItem itemToCache = this.playlist.getItem(id);
					if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
						// Play intents for different tracks differ only in their extras, which
						// PendingIntent matching ignores, so each one gets a fresh request code
						// from RequestCodes.next to stay separate from earlier ones.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = itemToCache.title;
						final Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114203_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
						}
						final Intent loadIntent = Audio114203_PlaylistManager.createLoadIntent(this, savedPlaylistFileName);
						// From API 31 on, a PendingIntent must say whether it is mutable; these are not.
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						final PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playPending != null) {
							// With the service bound, the download starts through a direct call;
							// otherwise a DOWNLOAD intent with the same uri and autoplay data
							// starts it.
							if (this.cacheService != null) {
								this.cacheService.startDownload(itemToCache.uri, false, true, playPending);
							} else {
								final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", itemToCache.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPending);
								startService(cacheIntent);
							}
							getEventPrefix();
							getString(R.string.Audio114203_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio114203");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				
			case 12:
				// Download only: the same check for a downloadable, non-live item as group 11, but
				// with autoplay false and no play intent.
				if (this.playlist != null) {
					final AudioItem itemToCache = this.playlist.getItem(id);
					if (itemToCache != null && itemToCache.isDownloadable() && !itemToCache.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(itemToCache.uri, false);
						} else {
							final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", itemToCache.uri);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}						
					}
				}
				break;
				
			case 13:
				// Cancelling needs the bound service; without it the selection does nothing.
				if (this.playlist != null && this.cacheService != null) {
					final AudioItem itemToStop = this.playlist.getItem(id);
					if (itemToStop != null) {
						this.cacheService.cancelDownload(itemToStop.uri);
					}
				}
				break;
				
			case 14:
				// Groups 14 and 15 both play the chosen row.
				playTrack(id);
				getEventPrefix();
				getString(R.string.Audio114203_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114203");
				break;
				
			case 15:
				playTrack(id);
				getEventPrefix();
				getString(R.string.Audio114203_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio114203");
				break;
				
			case 16:
				// Pause is sent only when the row is the service's current track in this same
				// playlist; otherwise the selection does nothing.
				if (this.audioService != null && this.playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);						
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				if (this.audioService != null && this.playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);						
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;			
				
			case 18:
				// Resets the saved playback position. For the track playing from this playlist,
				// the service also seeks to 0; for any other row only the cache progress is
				// cleared. A reset refreshes the rows, whose cache state may have changed.
				if (this.audioService != null && this.playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(id), 0);							
						}
						result = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(id), 0);							
						result = true;						
					}
					
					if (result) {  // Refresh list items in case the state of the cache changed.
						final RecyclerView.Adapter listAdapter = this.trackList.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}					
					}
				}
				break;	
				
			case 19:
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when it is not bound.
				if (this.playlist != null) {
					final AudioItem itemToDelete = this.playlist.getItem(id);
					if (itemToDelete != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(itemToDelete.uri);
						} else {
							final Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", itemToDelete.uri);
							startService(deleteIntent);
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
	 * Records the request first, because the answer may come back later through a dialog or
	 * onRequestPermissionsResult. With the permission already granted, the sound is set at once
	 * and the pending state is cleared. Otherwise either a rationale dialog or the system request
	 * runs, and the type is used as the request code.
	 */
	private void requestStoragePermission(final int type, final int position) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio114203.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
								return;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
				return;
			}
			// Request code 1, 2 or 3 equals the sound type, and onRequestPermissionsResult maps it
			// back.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		switch (type) {
			case 1:
				setSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by the which value; dismissing
		// the dialog goes to the cancel listener, which clears the pending request.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, as when the request is interrupted, counts as denied. The pending
		// request is cleared in every case, including codes passed on to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Records the request, then offers the system settings page for this package. The page is
	 * opened with request code 50, and onActivityResult continues from there.
	 */
	private void requestSettingsPermission(final int type, final int position) {
		this.pendingPermissionRequest = type;
		this.pendingPermissionTrack = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
							Audio114203.this.startActivityForResult(intent, 50);
							return;
						}
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (Android 6.0); below that the check returns
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Can be called off the UI thread by the stream lookup's listener. It clears the pending
	 * fields at once and posts the dialog work, which closes the progress dialog, fills the
	 * fields, resets the scroll and shows dialog 2, to the main thread.
	 */
	void showStreamInfo(final AudioItem item, final ShoutcastMetadata info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the uri differed from
					// lastInvalidInfoHtml.
					if (isValidInfoUrl(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private boolean isValidInfoUrl(String url) {
		// A null uri is invalid; while lastInvalidInfoHtml is null, every non-null uri passes.
		return url != null && !url.equals(lastInvalidInfoHtml);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. Dialog 2 keeps its
	 * inflated view in trackInfoView, which onPrepareDialog fills each time the dialog is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				{
					// Progress dialog for lookups. Cancelling it only stops something when a task
					// exists; the dialog is removed so the next showDialog(3) builds a fresh one.
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di) {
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section, meaning artist, album, year, stream statistics and description,
		// is shown with its heading and divider only when its text is non-empty, and hidden all
		// together otherwise. An empty title shows a placeholder string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				} else {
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
				} else {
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
				} else {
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
				} else {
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the layout is done.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The scroll position is restored only when there is a description, since
						// only then is there content to scroll.
						return;
					}
				} else {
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
				return;
			}
		} else if (id == 3) {
			// onPrepareDialog runs on every showDialog(3), so each call starts one lookup. Live
			// streams use MetadataFetchTask, or get empty info at once if their uri is null or was
			// recorded as invalid. Assets use AssetInfoTask, and everything else uses RemoteInfoTask.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isValidInfoUrl(item.uri)) {
						// Reassigned because onPrepareDialog also runs for a dialog 3 restored
						// after recreation.
						this.pendingItem = item;
						MetadataFetchTask streamTask = new MetadataFetchTask(new Audio114203TrackDownloadListener(this, item));
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showStreamInfo(item, ShoutcastMetadata.empty());
					return;
				}
				this.pendingItem = item;
				// Shared by the asset and remote lookups; it may run on the task's thread, so the
				// UI changes are posted to the handler. With no tags, the title falls back to the
				// item title and album, artist and year become empty strings. A tags object with a
				// null field keeps it null, which onPrepareDialog also treats as absent.
				final MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onMetadata(final TrackMetadata tags) {
						pendingTask = null;
						pendingItem = null;
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
								trackInfoAlbum = tags != null ? tags.album : "";
								trackInfoArtist = tags != null ? tags.artist : "";
								trackInfoYear = tags != null ? tags.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};
				// Assets are opened from the playlist's folder inside the APK and read through a
				// file descriptor; everything else is fetched by uri.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
						// or empty folder leaves the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd throws IOException when the asset is missing or cannot be opened
						// as a descriptor, for example when it is stored compressed.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// A missing asset clears the pending state and removes the progress dialog
						// and shows the title and description only.
						e.printStackTrace();
						pendingTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Audio114203TrackInfoErrorTask(this, item));
						}
						return;
					}
				}
				// Any other item, such as a remote file, is looked up from its uri by
				// RemoteInfoTask.
				RemoteInfoTask urlTask = new RemoteInfoTask(listener);
				pendingTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// Reached when the progress dialog is prepared with no pending item, for example if it
			// is restored after the item was cleared; a failure task is posted and the case is
			// recorded in analytics.
			if (handler != null) {
				handler.post(new Audio114203TrackInfoFailedTask(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings page returns no useful result code, so the permission is checked again; if
		// it is now granted and a request is pending, the flow continues with the storage step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone; PHONE_TYPE_NONE, a device without a voice
		// radio, does not.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs mounted external storage and a valid, non-live track; setting a ringtone additionally
	 * needs a phone. Every refusal shows a toast naming the reason. On success SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type, and reports back by
	 * local broadcast.
	 */
	private void setSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types setSound uses to their display names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return getString(R.string.alarm_sound);
	}

	/**
	 * With title T, artist A and year Y but no album, the text is "T (A, Y)"; a remote item
	 * appends a space and its uri. Without a title the uri alone is used, and with neither the
	 * text is empty. The result is always formatted through listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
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
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and plays its current index, or 0 when there
			// is no playlist; unlike playTrack it does not turn auto-resume off.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getString(R.string.Audio114203_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio114203");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, the service moves back; otherwise only
				// this playlist's index moves and the rows are redrawn, without starting playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when it owns this playlist, and
				// otherwise the index advances with reason MANUAL.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// Toggles by the saved mode rather than the playlist's field, so the indicator and
				// the preference agree.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycle through off, one track and all tracks.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * The manager reads the playlist from its static slot, so it is set before the SAVE request
	 * starts; a PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylistToFile() {
		final Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.action.SAVE", null, this, Audio114203_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", savedPlaylistFileName);
		Audio114203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);		
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
	 * expands from resources in the second case.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.action.LOAD", null, this, Audio114203_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", savedPlaylistFileName);
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);		
	}
	
	private void startRefreshSpinner() {
		// Expands the refresh item's action view; before the options menu exists the request is
		// stored in startProgressWhenReady instead.
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Reconciles the cache service's entries for every playlist item with the files on disk and,
	 * when the player service is bound, with its playback state. It returns whether anything
	 * changed, and onPostExecute then redraws the rows. activity must be set before execute, and
	 * the loops stop early once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio114203 activity;
		
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object object) {
			final Boolean b = (Boolean)object;
			// Skips the redraw when cancelled, since a newer scan or onStop replaced this one.
			if (!isCancelled() && b) {
				if (activity.trackList != null) {
					RecyclerView.Adapter listAdapter = activity.trackList.getAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	
		@Override
		protected final Object doInBackground(final Object... params) {
			boolean changesMade = false;
			// Without a playlist or a bound cache service there is nothing to compare, and the
			// result is false.
			if (activity.playlist != null && activity.cacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// The service's current item counts only when it plays this playlist;
					// otherwise rows are compared against AudioItem.empty().
					final AudioItem item = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem fileItem = activity.playlist.getItem(i);
						if (fileItem != null) {
							final String fromFile = fileItem.uri;
							final boolean isCurrent = fileItem.isSameAs(item);
							if (activity.cacheService.hasEntry(fromFile)) {
								final CacheItem cachedItem = activity.cacheService.getItem(fromFile);
								if (cachedItem.cached) {  // Eviction queue element.
									if (!(cacheEnabled && activity.cachedFileExists(cachedItem.fileName))) {  // Remove from eviction queue if file has been deleted.
										activity.cacheService.setInCache(fromFile, false);
										changesMade = true;							
									}
								} else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {  // Cache element.
									if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
										activity.cacheService.setInCache(fromFile, true);	
									} else {  // Change to none state if file has been deleted.
										activity.cacheService.setState(fromFile, CacheItem.CacheState.NONE);
									}
									changesMade = true;										
								}
								final CacheItem.CacheState cacheState = cachedItem.state;
								// Queued entries are downloaded when auto-download is on. Entries
								// left marked PLAYING or STREAMING that are not the service's
								// current track are set to STOPPED.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
										activity.cacheService.download(fileItem.uri, false);							
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylist || !isCurrent)) {
									// Not currently playing, change state.
									activity.cacheService.setState(fromFile, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}
							// The row that is playing takes its state from the service: STREAMING
							// or PLAYING while playing, PAUSED while paused. In any other state
							// the row is skipped without counting a change.
							if (currentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(fromFile, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(fromFile, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setState(fromFile, CacheItem.CacheState.PAUSED);
								}
								changesMade = true;
							}
						}
					}
				} else {
					// Without the player service only file existence is reconciled; playback
					// states are left as they are.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String fromFile = item.uri;
							if (activity.cacheService.hasEntry(fromFile)) {
								final CacheItem cachedItem = activity.cacheService.getItem(fromFile);
								if (cachedItem.cached) {
									if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {
										// The file is still present, so the queued entry stays and
										// nothing changed for this row.
										continue;
									}
									// Remove from eviction queue if file has been deleted.
									activity.cacheService.setInCache(fromFile, false);
								} else {
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName)) {  // Add to eviction queue.
										activity.cacheService.setInCache(fromFile, true);	
									} else {  // Change to none state if file has been deleted.
										activity.cacheService.setState(fromFile, CacheItem.CacheState.NONE);
									}	
								}
								changesMade = true;					
							}
						}
					}
				}
			}
			return (new Boolean(changesMade));
		}
	
	}

	/**
	 * Fills the seek bar, times, title and play button from the service when it plays this
	 * playlist; otherwise it disables and resets them. The seek bar's presence in the layout gates
	 * all of it.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if ((audioService != null) && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// Show seek bar position.
					this.seekBar.setMax(audioService.getDuration());
					// Replaces the title only when none is cached yet or the placeholder is
					// showing, so text that arrived by broadcast is not overwritten.
					if (titleView == null || statusText==null || statusText.equals(getString(
							R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Show the current position time.
					int mediaPosition = audioService.getCurrentPosition();
					// -1 from the service means no position is known, and the display shows 0:00.
					if (mediaPosition != -1) {
						this.seekBar.setProgress(mediaPosition);
						this.setCurrentTime(TimeFormatter.format(mediaPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					// Show the total time.
					int mediaDuration = audioService.getDuration();
					if (mediaDuration != -1) {
						this.setTotalTime(TimeFormatter.format(mediaDuration));
					} else {
						this.setTotalTime("0:00");
					}
					// Starts a self-rescheduling update every 1000 ms; progressUpdater stops
					// posting once the service is no longer playing.
					if (audioService.isPlaying()) {
						// Start the progress bar updater. 
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek, and only while this playlist is the one playing;
						// programmatic setProgress calls come in with fromUser false.
						if (fromUser && (Audio114203.this.audioService != null)) {
							if (Audio114203.this.isCurrentPlaylistPlaying()) {
								Audio114203.this.audioService.seekTo(progress);
							}
							Audio114203.this.setCurrentTime(TimeFormatter.format(progress));
						}							
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Called last, after the seek bar setup, so the button matches the service's
				// current state.
				setPlayButtonState(audioService.isPlaying());
			} else {
				// Disable the seek bar if no player service available, or if the current playlist isn't playing.
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				setPlayButtonState(false);
				this.setCurrentTime("0:00");				
				this.setTotalTime("0:00");
				setTrackTitle(getString(
						R.string.no_track));
				stopBlinking();
				// Rows are redrawn so no row stays highlighted as playing.
				final RecyclerView.Adapter adapter = this.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}		
	}
	
	private void setPlayButtonState(final boolean playing) {
		// Pause shows only while playing and while this playlist is the service's; exactly one of
		// the two buttons is visible at a time.
		boolean changed = playing && isCurrentPlaylistPlaying(); 
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {				
			if (changed) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {				
			if (changed) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}								
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Shuffle on uses the accent color and off uses the inactive tint; the shuffle icon
			// stays the same.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			
				default: {
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);				
					break;
				}
			}
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK has its own icon; ALL_TRACKS shares OFF's icon and differs only in using
			// the accent color.
			switch (mode) {
				case OFF: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio114203.this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				
				default: {
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);					
					break;
				}
			}
		}
	}
	
	private void showToast(final String message) {
		// Null or empty messages are ignored, so callers can pass null to skip the toast.
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	private void setTotalTime(final String time) {
		// Each time setter looks its view up once and then reuses it; if the view is missing the
		// text is dropped.
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time); 
		}
	}
	
	private void setCurrentTime(final String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}		
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time); 
		}
	}
	
	private void setTrackTitle(final String title) {
		// statusText is recorded even when no title view exists, so it is still saved and compared
		// later.
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}
	
	private void stopBlinking() {
		// Restores the label's visibility when stopping, because the blinker may have stopped
		// while the label was hidden.
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean cachedFileExists(final String fileName) {
		// False without a bound cache service or with an empty name; otherwise the service maps
		// the name to a path that is checked on disk.
		return this.cacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.cacheService.getPath(fileName)).exists();
	}
	
	private void setTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
		// The empty metadata is recognised by identity, so only a real lookup result adds the song
		// title and the statistics. The title then becomes the item title, a blank line and the
		// song title; the statistics list status, current/unique, peak and maximum listeners and
		// bitrate on five lines.
		if (info != null && info != ShoutcastMetadata.empty()) {
			final String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Streams carry no artist, album or year, so those sections are cleared and hidden in the
		// dialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}
	
	// Hand the loaded playlist to the player service, keeping the current track selected.
	private void syncPlaylistWithService(final Playlist newPlaylist) {
		// When the service's playlist does not match this screen's but isSameAs the new one, the
		// new playlist's current index is set to the service's track. A playlist that neither
		// matches nor isSameAs makes the method return without handing anything over. Otherwise
		// the service's playback state is copied across and the new playlist is handed to the
		// service.
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at its current item, the item is
					// searched in the new playlist by object, then by uri. For example, found at 7
					// means index 7; if neither search finds it, -1 fails isValidIndex and the
					// index is left unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}
	
	/**
	 * Reads both modes from preferences, so the indicators match what the menus show.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	// Update the progress bar with the current player position.
	private Runnable progressUpdater = new Runnable() {
		// Stops rescheduling once the service stops playing; it also does nothing after onStop
		// clears seekBar, so a pending post dies out.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {					
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}										
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);	
					}
				}													
			}
		}
	};
	
	/**
	 * The binder holds a reference from which the service is read. After the UI refresh, this
	 * playlist and the service's are reconciled: an empty service gets this playlist, and a
	 * matching one replaces this screen's instance, with the adapter pointed at it. Any pending
	 * autoplay or play-first request is then handled.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {		
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			
			refreshPlayerUi();
			// A paused service that plays this playlist starts the blinking at once, as the Paused
			// broadcast would.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist curPlaylist = audioService.getPlaylist(); 
				if (curPlaylist == null || curPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(curPlaylist)) {  // Share the same playlist instance for UI updates and control.
					playlist = curPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					// Attach adapter to new playlist
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(curPlaylist);
					}
				}
				// Same rule as in refreshPlaylistView: autoplay only when stopped or paused on
				// another playlist, and the request is consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				} else if (playFirstOnLoad) {
					playTrack(0);
					playFirstOnLoad = false;
				}
			}
			
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	/**
	 * Selects the shared cache index file, merges this screen's own file into it and then scans
	 * the playlist against it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio114203_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops pendingLoader together with the bound flag.
			pendingLoader = null;
		}
	};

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
	 * Updates the controls from the service's broadcasts. All of them are ignored while the
	 * service plays another playlist, so that playlist's state never shows on this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra is the name of an AudioService.PlaybackState constant and is
				// turned back into the enum by valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// Preparing already shows pause and resets the position, so the controls react
				// before playback actually begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayButtonState(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar); 
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					setPlayButtonState(false);
					stopBlinking();
					// A stop blanks the title unless the placeholder is showing.
					if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing does a full refresh, which also restarts the position updater.
					refreshPlayerUi();					
					setPlayButtonState(true);
					stopBlinking();
					break;
				case Paused:
					setPlayButtonState(false);
					if (blinker != null) {
						blinker.start();
					}					
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// state.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}				
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position extra defaults to 0 when it is absent.
					int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While the service is stopped, a new text
				// blanks the title instead, unless the placeholder is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title slot; a message without text is ignored.
				final String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	/**
	 * Adopts playlists produced by the manager service. Whether to hand the result to the player
	 * is decided before this.playlist is replaced: only a bound service whose playlist is empty or
	 * isSameAs the old one takes it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean attachToService = true;
			if ("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager publishes its result in a static slot rather than in the broadcast,
				// so it is read from there.
				final Playlist loaded = Audio114203_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A loaded playlist is written back at once, so the file on disk holds the
					// modes just applied.
					savePlaylistToFile();
					if (attachToService) {
						// attachToService can only still be true here when audioService is
						// non-null, as the check above shows.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is rebuilt from the resources.
				expandPlaylist();
				return;
			}
			if ("com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion follows the same steps as a load, except for the save, since the
				// manager saves after expanding, and the spinner is stopped at the end.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expanded = Audio114203_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
				return;
			}
			// Only the ERROR action gets past this condition; only ERROR_EXPANDING needs any
			// reaction, which is stopping the spinner.
			if (!"com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev3.englishaudiobible.Audio114203.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}		
	}
	
}
