/*
 * Shows an audio playlist in a list with music controls, and mirrors the state of a bound playback
 * service and a bound cache service in that UI. The playlist is either built at once from resource
 * arrays or handed to a playlist manager service to load or expand, and PlaylistManagerReceiver
 * picks up the result from a local broadcast. onStart binds both services and registers three
 * local receivers, and onStop undoes all of that, so broadcasts reach this activity only while it
 * is started. When a service connects, the activity reconciles its playlist with the one the
 * service holds and runs a background scan that brings cache states in line with the files on
 * disk. Context menu choices lead to ringtone setting (behind write-settings and storage
 * permission steps), downloads, sharing and a track info dialog.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.AlarmManager;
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

import com.dalvitix.dev3.englishaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;
import com.dalvitix.dev3.englishaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev3.englishaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev3.englishaudiobible.Playlist.LoadMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio34186 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	
	/**
	 * A single static helper is shared by every instance of this activity and outlives recreation;
	 * isHelperEnabled passes it this activity and the fixed argument "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	@Override
	protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }
	@Override 
	public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected final boolean isRootActivity() { return false; }
	@Override
	protected final String getActivityType() { return "Audio"; }
	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio34186_activity_title); }
	@Override
	protected final void setContentLayout() { setContentView(R.layout.audio_main); }

	/**
	 * Yields "audio_event": "Audio" lowercased becomes "audio", and the suffix is appended.
	 */
	private static String eventName() { return "Audio".toLowerCase() + "_event"; }
	 
	/**
	 * Delivers in-process broadcasts between this activity and its services. It is obtained in
	 * onCreate before onStart registers any receiver through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Passed to TrackLabels.getLabel to build fallback share text when the normal text comes out
	 * empty.
	 */
	int currentTrackIndex = -1;
	/**
	 * Holds the ringtone request kind (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or this
	 * activity's own code 3 for alarm) across the permission dialog, the system settings screen
	 * and the permission result; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode; it is reset to -1 together with it on
	 * every path that completes or abandons the request.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Last color applied to the music controls background through applyColors; -1 from the caller
	 * leaves it unchanged.
	 */
	private int musicControlsColor;
	private Playlist playlist;
	/**
	 * Reassigned from PodcastPreferences each time onStart runs, so the initial STREAM value holds
	 * only until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	
	/**
	 * At most one scan is referenced here; startPlaylistCacheTask cancels the old one before
	 * starting a new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set in cacheConnection.onServiceConnected; stays null until the cache service binds, and the
	 * download, delete and cancel menu paths test it before choosing between a direct call and a
	 * started-service intent.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private TrackInfoLoader trackInfoLoader;
	
	/**
	 * Set when the playback service connects and cleared only in onDestroy, so after onStop the
	 * reference is still there when onStart calls updateServiceUi again.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true once onServiceConnected has run; serviceBinding is true from the
	 * bindService call on. Together they stop onStart from binding twice and let onStop unbind a
	 * connection that has not been delivered yet.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private View trackInfoView;
	/**
	 * Track info dialog state. These fields are written to the bundle in onSaveInstanceState and
	 * read back in onCreate, so dialog 2 can be refilled with the same text and scroll offset
	 * after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); pendingTask is the
	 * background task doing the fetch. showTrackInfo clears both; onDestroy and cancelling the
	 * progress dialog cancel the task.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares an item's uri against this value; a uri equal to it skips the metadata
	 * fetch and gets the invalid analytics label. It is saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Reset to false in onCreate. When true, updateAdapter or onServiceConnected plays track 0
	 * once both the playlist and the service are present.
	 */
	private boolean autoPlayPending;
	
	private Toast toast;
	/**
	 * Starting colors, replaced by applyThemeColor at the end of onCreate. themeColor keeps this
	 * value when no color is passed and no toolbar theme resolves.
	 */
	private int themeColor = -536870913;
	private int themeColorInactive = -536870913;
	/**
	 * Display rotation read in onCreate; -1 until the default display is found.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none. It is consumed once, by
	 * updateAdapter or by onServiceConnected, whichever first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Records a request for the refresh animation made before refreshMenuItem exists;
	 * onCreateOptionsMenu starts the animation when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
	 * the manager can expand.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * True when Playlist.isExpandable reports the resource arrays need the playlist manager; it
	 * controls loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a non-configuration instance is retained and cleared in onPause.
	 */
	private boolean retainingConfig;
	
	/**
	 * Feature switches for the context menu; each one gates both adding its menu entry and acting
	 * on it in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	private static boolean firstLaunch = true;

	private boolean blinkVisible = false;
	/**
	 * Created as the activity is constructed, so it posts to the main thread; showTrackInfo uses
	 * it to update views from whatever thread delivers the result.
	 */
	private final Handler handler = new Handler();
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Everything needed to rebuild the track info dialogs and the refresh and title state goes
		// into the bundle here; onCreate reads the same keys.
		super.onSaveInstanceState(bundle);    
		
		// The pending item is saved so that, after recreation, onCreate restores it and the
		// progress dialog's onPrepareDialog can start the fetch again.
		if (pendingItem != null) { bundle.putParcelable("GettingTrackInfo", pendingItem); }
    	bundle.putString("LastBad7Html", lastBadHtml);
    	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the last stored offset is not written to the bundle.
		if (showingTrackInfo && trackInfoView != null) { 
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) { 
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		bundle.putString("StatusText", statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration-change retention is in progress; onPause clears it again.
		retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before anything else so that onStart, which follows, can register receivers
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio34186_activity_title);
		
		// The controls stub is inflated here, so the play, pause, prev and next lookups below can
		// find their buttons. With NO_ID the inflated root keeps the id from its own layout
		// instead of taking one from the stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are cached in fields because setPlayPauseVisible toggles their visibility
		// later; the other control buttons are only wired to onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		
		// The list view is assumed present in audio_main; layoutManager is kept so
		// savePlaylistState and updateAdapter can read and restore the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean showingTrackInfoDialog = false;
    	if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// showingTrackInfoDialog is true when either the info dialog or the progress dialog
        	// was up; it selects a zero max age for the playlist load further down.
        	showingTrackInfoDialog = showingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		showingTrackInfoDialog = true;
        	}

        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText"); 
        	// Restored status text is shown right away so the title does not flash the no-track
        	// text before the service connects.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}

        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

		// An "AutoPlayTrack" extra of -1 or a missing extra leaves autoPlayTrack at -1, meaning
		// nothing plays automatically.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		
		// While the playlist manager is already loading or expanding, no new request is made; its
		// result arrives later through PlaylistManagerReceiver.
		if (!Audio34186_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio34186_track_types, 
				R.array.Audio34186_track_files);
			if (playlistExpandable) { 
				needRefresh = true;
				// The max age is 0 ms when a track info dialog is being restored and one day
				// (AlarmManager.INTERVAL_DAY, 86,400,000 ms) otherwise; loadPlaylist passes it on
				// to the manager with the saved playlist file name.
				long maxAgeMillis = showingTrackInfo || showingTrackInfoDialog ? 0L : AlarmManager.INTERVAL_DAY;
				loadPlaylist(maxAgeMillis); 
			}
			else {
				// A playlist that needs no expansion is built here straight from the resource
				// arrays, using the stored shuffle and repeat modes and this class's fully
				// qualified name as its id, then put into the list.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio34186/playlist_254216_214224_34186";
				PlaylistExpander tracksExpander = expander.addTracks(this, 
						R.array.Audio34186_track_files, 
						R.array.Audio34186_track_titles, 
						R.array.Audio34186_track_descriptions,
						R.array.Audio34186_track_types);
				tracksExpander.loadMode = LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				updateAdapter();
			}
		}
		else {
    		// On a fresh start while the manager is busy, expandability is still worked out so
    		// that the refresh menu item appears.
    		if (savedInstanceState == null) {
    			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio34186_track_types, 
					R.array.Audio34186_track_files);
				needRefresh = playlistExpandable;
    		}
			// The menu does not exist yet at this point, so startRefreshAnimation only records the
			// request in startProgressWhenReady.
			if (Audio34186_PlaylistManager.isExpanding(this)) { 
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adHolder);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { lastRotation = display.getRotation(); }
		
		// -1 takes the control colors from the toolbar theme; applyColors may later call it again
		// with a concrete color.
		applyThemeColor(-1);
	}
	
	@Override
	protected final void applyColors(int musicControlsColor, int actionBarColor) {
		// A musicControlsColor of -1 leaves the controls background as it is; actionBarColor goes
		// to applyThemeColor, where -1 means the theme color.
		if (musicControlsColor != -1) {
			this.musicControlsColor = musicControlsColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.musicControlsColor);
			}
		}
		applyThemeColor(actionBarColor);
	}
	
	// -1 means: take the color from the toolbar theme
	private void applyThemeColor(int actualColor) {
		if (actualColor == -1){ 
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,  themeResId));
			} 
		}
		else {
			themeColor = actualColor;
		}
		// The inactive color starts equal to the active one and is derived through
		// ThemeUtils.getInactiveColor only when the toolbar theme resolves.
		themeColorInactive = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeColorInactive = ThemeUtils.getInactiveColor(
				ThemeUtils.getThemedContext(this,  themeResId),
				themeColor);
		}
		
		// Play, pause, prev, next and both time labels and the title get the active color; the
		// shuffle and repeat indicators start inactive until updateShuffleIcon and
		// updateRepeatIcon recolor them for their modes.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) { imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); }
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) { imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); }
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) { textView.setTextColor(themeColor); }
		textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) { textView.setTextColor(themeColor); }

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) { imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); }
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) { imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN); }

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) { imageView.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN); }
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) { imageView.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN); }
		
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) { textView.setTextColor(themeColor); }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The preferred play mode is read again on every start, so a change made in preferences
		// elsewhere takes effect when the user returns.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// The playback service is bound only when neither bound nor binding; BIND_AUTO_CREATE
		// creates it if it is not running. PLAYER_TYPE is sent as 0 on this intent and on the
		// other play intents here.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
				"com.dalvitix.dev3.englishaudiobible.audio.action.START",
        		null, 
        		Audio34186.this, 
        		AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
        	
    		bindService(
    			intent, 
    			playerConnection,
	    		Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// Unlike the player binding, this bind is not guarded, and onStop unbinds cacheConnection
		// without a check, so every start pairs with exactly one stop.
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		
		if (audioServiceReceiver == null) {
			// The audio service announces state, now-playing text, position, track changes and
			// errors; AudioServiceReceiver handles them only while this activity's playlist is the
			// service's.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
		                audioServiceReceiver,
		                filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
						setRingtoneReceiver,
						filter);
			}
		}
		
		// Every playlist manager outcome (loaded, not loaded, saved, expanded, error) is received
		// here, since loads and expansions run in that service and report back only by broadcast.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
		                playlistManagerReceiver,
		                filter);
			}
		}

		// On a first start audioService is still null, so this resets the controls; on a restart
		// the retained reference fills them until the connection is delivered again.
		updateServiceUi();
	}
	
	@Override
	protected void onRestart() {
		// Coming back to an expandable playlist: ads are refreshed and the manager's status
		// decides what follows. EXPANDED triggers a new expansion and SAVED a load with a one-day
		// max age; any other status does nothing.
		super.onRestart();
		
		if (playlistExpandable) {
    		AdManager.refresh();
			PlaylistStatus status = Audio34186_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
    		}
    		else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(AlarmManager.INTERVAL_DAY);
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

		// The list's scroll position, playback state and current index are written to preferences
		// each time the activity leaves the foreground.
		savePlaylistState();
		
		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		// After the superclass refresh, an ad is loaded again into the content ad holder.
		super.refreshAds();
		
		LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adHolder);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved only when the manager is neither saving nor expanding, so a second
		// save is not queued behind work already running.
		if (playlistExpandable) {
			if (!Audio34186_PlaylistManager.isSavingOrExpanding(this)) {
		    	savePlaylist();
			}
		}
		
		// cancel(true) interrupts the scan; its loop also checks isCancelled between items, and a
		// cancelled task skips onPostExecute.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds even when only the bind request was made, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
		    serviceBound = false;
		    serviceBinding = false;
		}
		unbindService(cacheConnection);
		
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
		
		// Dropping these references makes the next updateServiceUi find the seek bar again and
		// take the title fresh from the service.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh progress view and clears any pending request to start it.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		// A track info fetch still running is cancelled so it cannot post a dialog into a
		// destroyed activity; the blinker is stopped for the same reason.
		if (pendingTask != null) { 
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}
	
    // Reconciles the cache states of the playlist items with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object[] objects) {
        	boolean needsRefresh = false;

        	if (playlist != null && audioCacheService != null) {
        		// Both settings are read once per scan. When cache use is off, every cached entry
        		// is treated as missing; the second flag lets QUEUED entries start downloading.
        		boolean enabled = CacheSettings.isCacheEnabled();
        		boolean clear = CacheSettings.isAutoDownloadEnabled();
            	
            	if (audioService != null) {
            		// Only when this activity's playlist is the service's does the service's
            		// current item count as streaming; otherwise AudioItem.empty() is used as the
            		// item to compare against.
            		boolean considerStream = playlist.isSameAs(audioService.getPlaylist());
            		AudioItem streamingItem = considerStream ? audioService.getCurrentItem() : AudioItem.empty();
            		
		        	int n = playlist.size();
		    		for (int i = 0; i < n && !isCancelled(); i++) {
		        		AudioItem item = playlist.getItem(i);
		        		if (item != null) {
		        			String uri = item.uri;
		        			boolean streaming = item.isSameAs(streamingItem);
		        			
		        			if (audioCacheService.hasEntry(uri)) {
		        				CacheItem cacheItem = audioCacheService.getItem(uri);
			        			// A cached entry stays cached only if caching is on, it has a file
			        			// name and the file exists. Example: with caching turned off,
			        			// exists is false and the entry is marked not cached even though
			        			// the file is still on disk.
			        			if (cacheItem.cached) {
			        				boolean exists = enabled && 
			        					audioCacheService != null &&
	        							cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
	        							new File(audioCacheService.getPath(uri)).exists(); 
			        				if (!exists) {
			        					audioCacheService.setInCache(uri, false);
			        					needsRefresh = true;
			        				}
			        			}
			        			else if (cacheItem.state == CacheState.DOWNLOADED) {
		        					boolean exists = enabled && 
		        						audioCacheService != null &&
			        					cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
			        					new File(audioCacheService.getPath(uri)).exists(); 
		        					if (exists) {
		        						audioCacheService.setInCache(uri, true);
		        					}
		        					else {
		        						audioCacheService.setState(uri, CacheState.NONE);
		        					}
			        				needsRefresh = true;
			        			}
			        			
			        			CacheState cacheState = cacheItem.state;
			        			// With auto-download on, a queued entry starts downloading, but
			        			// only for downloadable items that are not live streams.
			        			if (clear && cacheState == CacheState.QUEUED) {
				        			if (item.isDownloadable() && !item.type.isLiveStream()) {
		            					audioCacheService.download(item.uri, false);
				        			}
			        			}
			        			else {
			        				// A PLAYING or STREAMING state left on an item the service is
			        				// not playing now is corrected to STOPPED.
			        				if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
					        			if (!considerStream || !streaming) {
					        				audioCacheService.setState(uri, CacheState.STOPPED);
							        		needsRefresh = true;
					        			}
			        				}
			        			}
		        			}
		        			
		        			// The item the service holds gets its state from the service:
		        			// STREAMING or PLAYING while playing, PAUSED while paused. When
		        			// stopped, the entry is left as it is.
		        			if (considerStream && streaming) {
		        				boolean running = false;
			        			if (audioService.isPlaying()) {
			        				running = true;
			        				if (audioService.isStreaming()) {
	        		    				audioCacheService.setState(uri, CacheState.STREAMING);
	        		    			}
	        		    			else {
	        		    				audioCacheService.setState(uri, CacheState.PLAYING);
	        		    			}
			        			}
			        			else if (audioService.isPaused()) {
			        				running = true;
			    					audioCacheService.setState(uri, CacheState.PAUSED);
			        			}
			        			
			        			if (running) {
			        				needsRefresh = true;
			        			}
		        			}
		        		}
		        	}
		        }
            	else {
	        		// Without the playback service only the file checks run; play states are not
	        		// touched because no current item is known.
	        		int n = playlist.size();
		    		for (int i = 0; i < n && !isCancelled(); i++) {
		        		AudioItem item = playlist.getItem(i);
		        		if (item != null) {
		        			String uri = item.uri;
		        			if (audioCacheService.hasEntry(uri)) {
		        				CacheItem cacheItem = audioCacheService.getItem(uri);
			        			if (cacheItem.cached) {
			        				boolean exists = enabled && 
			        					audioCacheService != null &&
			        					cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
		        						new File(audioCacheService.getPath(uri)).exists(); 
	        						if (!exists) {
		        						audioCacheService.setInCache(uri, false);
				        				needsRefresh = true;
	        						}
			        			}
			        			else if (cacheItem.state == CacheState.DOWNLOADED) {
			        				boolean exists = enabled && 
			        					audioCacheService != null &&
	        							cacheItem.fileName != null && cacheItem.fileName.length() > 0 && 
	        							new File(audioCacheService.getPath(uri)).exists(); 
		        					if (exists) {
		        						audioCacheService.setInCache(uri, true);
		        					}
		        					else {
		        						audioCacheService.setState(uri, CacheState.NONE);
		        					}
			        				needsRefresh = true;
			        			}
		        			}
		        		}
		        	}
            	}
        	}
        	else if (playlist != null) {
        		AudioCacheService service = audioCacheService;
        	}
        	
        	return new Boolean(needsRefresh);
        }
 
        @Override
        protected void onPostExecute(Boolean needsRefresh) {
        	// Runs on the main thread and redraws the whole list only when the scan changed
        	// something and was not cancelled.
        	if (!isCancelled() && needsRefresh) {
        		if (recyclerView != null) {
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) { adapter.notifyDataSetChanged(); }
        		}
        	}
        }
        
        @Override
        protected void onCancelled() {}
    }
	
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (audioCacheService != null) {
			if (cacheSyncTask != null) {
				// cancel(true) only asks the old scan to stop; it may still be between items, and
				// the loop stops at the next isCancelled check.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}
	}

	private void updateAdapter() {
		// The adapter is created once and from then on only given the new playlist; every call
		// also starts a new cache scan, restores the saved scroll position and handles a pending
		// auto-play.
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, 
				this, 
				this, 
				playlist,
				R.layout.audio_list_row_audio34186));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is the first fully visible row written by savePlaylistState into this
			// activity's own preferences; 0 when nothing was saved.
			int offset = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(offset);
			}
		}
    	
    	if (playlist != null && audioService != null) {
    		// Auto-play goes ahead only when the service is stopped, or paused on another
    		// playlist. Example: the service is paused on this same list, listActive is false, and
    		// autoPlayTrack is still reset to -1, so the request is dropped.
    		if (autoPlayTrack >= 0) {
        		boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        		boolean listActive = audioService.isStopped() ||
        			(audioService.isPaused() && !sameList);
        		if (listActive) {
        			this.playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
    		}
    		else if (autoPlayPending) {
        		boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        		boolean listActive = audioService.isStopped() ||
        			(audioService.isPaused() && !sameList);
        		if (listActive) {
					playTrack(0);
        		}
			}
        	
    		// Cleared only when both the playlist and the service are present, so with no service
    		// yet the request can still be carried out by onServiceConnected.
    		autoPlayPending = false;
		}
    }
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that hasPhone reports as having
			// telephony.
			if (ringtoneEnabled && hasPhone()) {
				int groupId = 1;
				menu.add(groupId, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				int groupId = 2;
				menu.add(groupId, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				int groupId = 3;
				menu.add(groupId, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			// The last argument is true only when the service plays this playlist and pos is its
			// current index.
			PlaylistAdapter.addCacheMenuItems(menu, pos, item, audioCacheService, audioService, isPlaylistActive() && playlist.isCurrentIndex(pos));
			if (shareEnabled) {
				int groupId = 4;
				menu.add(groupId, pos, 0, R.string.audio_context_menu_share);
			}
    	}
	}
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position; -1 means the item did not come from the track
        // menu and is passed to the superclass.
        int pos = item.getItemId();
        if (pos == -1) return super.onContextItemSelected(item);
        
        Intent intent;
        switch (item.getGroupId()) {
	        // The item is stored as pendingItem before showDialog(3) because the progress dialog's
	        // onPrepareDialog reads it to start the info fetch.
	        case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
		        break;
	        }
	        case 1: {
	        	if (ringtoneEnabled) {
	    			// Changing a system sound needs the write-settings permission. Without it, the
	    			// user is sent to the system settings screen first and onActivityResult
	    			// (request 50) comes back to checkStorageAndSet.
	    			if (canWriteSettings()) {
		    			checkStorageAndSet(RingtoneManager.TYPE_RINGTONE, pos);
	    			}
	    			else {
	    				requestWriteSettings(
    						RingtoneManager.TYPE_RINGTONE, 
    						pos);
	    			}
	        	}
		        break;
	        }
	        case 2: {
	        	if (notificationEnabled) {
	    			if (canWriteSettings()) {
	    				checkStorageAndSet(RingtoneManager.TYPE_NOTIFICATION, pos);
	    			}
	    			else {
	    				requestWriteSettings(
    						RingtoneManager.TYPE_NOTIFICATION, 
    						pos);
	    			}
	        	}
		        break;
	        }
	        case 3: {
	        	if (alarmEnabled) {
	    			if (canWriteSettings()) {
	    				// 3 is this activity's own code for alarm; checkStorageAndSet and
	    				// onRequestPermissionsResult turn it into RingtoneManager.TYPE_ALARM.
	    				checkStorageAndSet(3, pos);
	    			}
	    			else {
	    				requestWriteSettings(
    						3,
    						pos);
	    			}
	        	}
		        break;
	        }
	        case 4: {
	        	if (shareEnabled) {
			        intent = null;
			        
			        if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {
					        // The share text describes the long-pressed item, not the one playing;
					        // the label fallback is used only if that text is empty.
					        String text = getNowPlayingText(audioItem);
					        if (text.length() == 0) {
						        text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
					        }
							
				        	intent = new Intent(Intent.ACTION_SEND);
				            intent.setType("text/plain");
				        	intent.putExtra(Intent.EXTRA_TEXT, text);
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
		        break;
	        }
	        // Download, then play: a PLAY intent for the audio service is wrapped in a
	        // PendingIntent and handed to the cache service, so playback of this track starts once
	        // the download is done. Live streams and items that cannot be downloaded are skipped.
	        case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) { 
			        	if (audioItem.isDownloadable()) {
			        		if (!audioItem.type.isLiveStream()) {
								int requestCode = RequestCodes.next();

								Playlist feedPlaylist = playlist;
								String filename = audioItem.title;
								Intent playIntent = new Intent(
									"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
				            		null,
				            		this,
				            		AudioService.class);
								playIntent.putExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", 
									pos);
				            	playIntent.putExtra(
					            	"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 
					            	0);
				            	if (feedPlaylist != null) {
									String playlistId = feedPlaylist.id;
					            	playIntent.putExtra(
						            	"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", 
						            	playlistId);
				            	}
								playIntent.putExtra(
				            		"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", 
				            		Audio34186_PlaylistManager.getActionPrefix());
				            	if (filename != null && !filename.isEmpty()) {
					            	playIntent.putExtra(
					            		"com.dalvitix.dev3.englishaudiobible.extra.TITLE",
					            		filename);
				            	}
			            		// The play intent also carries a PendingIntent that reloads the
			            		// saved playlist JSON through the playlist manager. Each
			            		// PendingIntent gets its own request code from RequestCodes.next.
			            		Intent loadIntent = Audio34186_PlaylistManager.createLoadIntent(
								this,
								"Audio34186_playlist.json");
								playIntent.putExtra(
					    			"com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", 
					    			PendingIntent.getService(
					            		this, 
					            		RequestCodes.next(), 
					            		loadIntent, 
										PendingIntent.FLAG_IMMUTABLE));
				            	
				            	PendingIntent autoPlayIntent = PendingIntent.getService(
				            		this, 
				            		requestCode, 
				            		playIntent, 
				            		PendingIntent.FLAG_IMMUTABLE);
								if (autoPlayIntent != null) {
									// With the cache service bound, the download is started
									// directly; otherwise the same request goes out as a DOWNLOAD
									// intent carrying the AUTOPLAY extras, which starts the
									// service.
									if (audioCacheService != null) {
					        			audioCacheService.startDownload(
		        					    	audioItem.uri,
		        					    	false,
		        					    	true,
		        					    	autoPlayIntent);
									}
									else {
				            			Intent cacheIntent = new Intent(
			        					    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
			        					    null,
			        					    getApplicationContext(),
			        					    AudioCacheService.class);
			        			    	cacheIntent.putExtra(
			        			    		"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", 
			        			    		audioItem.uri);
			        			    	cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
			        			    	cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
			        			    	startService(cacheIntent);
				            		}
									
									eventName();
									getString(R.string.Audio34186_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio34186");
								}
								else {
							    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
				            }
			        	}
					}
				}
	        	break;
	        }
	        // A plain download without autoplay; it uses the same bound-or-intent fallback as
	        // group 11.
	        case 12: {
	        	if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) { 
			        	if (audioItem.isDownloadable()) {
			        		if (!audioItem.type.isLiveStream()) {
				            	if (audioCacheService != null) {
		    					    audioCacheService.download(audioItem.uri, false);
				            	}
								else {
			            			Intent cacheIntent = new Intent(
		        					    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
		        					    null,
		        					    getApplicationContext(),
		        					    AudioCacheService.class);
		        			    	cacheIntent.putExtra(
		        			    		"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", 
		        			    		audioItem.uri);
		        			    	cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
		        			    	startService(cacheIntent);
								}
			        		}
						}
					}
				}
	        	break;
	        }
	        case 13: {
	        	// Cancelling needs the bound cache service; with no binding there is no intent
	        	// fallback and nothing happens.
	        	if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) { 
					    audioCacheService.cancelDownload(audioItem.uri);
					}
				}
	        	break;
	        }
	        // Groups 14 and 15 both play the track at pos and log the same analytics event.
	        case 14:
	        	playTrack(pos);
				
				eventName();
				getString(R.string.Audio34186_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34186");
	        	break;
	        case 15: {
	        	playTrack(pos);
				
				eventName();
				getString(R.string.Audio34186_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34186");
	        	break;
	        }
	        case 16:
	        	// Pause is sent only when the service holds this playlist and pos is its current
	        	// track; otherwise the choice does nothing.
	        	if (audioService != null && playlist != null) {
	    			boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) 
        				&& playlist.isCurrentIndex(pos);
	    			
	    			if (isPlaylistActive) {
						audioService.startPosition = 0;
	        			audioService.setAutoResume(false);
		    			intent = new Intent(
			        		audioService.getPauseAction(),
			        		null, 
			        		this, 
			        		audioService.getClass());
			        	startService(intent);
	    			}
	        	}
	        	break;
	        case 17:
	        	if (audioService != null && playlist != null) {
	    			boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) 
        				&& playlist.isCurrentIndex(pos);
	    			
	    			if (isPlaylistActive) {
						audioService.startPosition = 0;
	        			audioService.setAutoResume(false);
		    			intent = new Intent(
			        		audioService.getStopAction(),
			        		null, 
			        		this, 
			        		audioService.getClass());
			        	startService(intent);
	    			}
	        	}
	        	break;
	        // Resets playback progress to 0. For the track now playing, the service also seeks to
	        // 0; for any other track only the stored progress is reset, which needs the bound
	        // cache service. The list is redrawn when something changed.
	        case 18:
	        	if (audioService != null && playlist != null) {
	    			boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist()) 
    				&& playlist.isCurrentIndex(pos);
	    			boolean flush = false;

					if (isPlaylistActive) {
    					audioService.startPosition = 0;
	        			audioService.setAutoResume(false);

        				flush = true;
        				audioService.seekTo(0);
        				if (audioCacheService != null) {
	    					audioCacheService.setProgress(playlist.getUri(pos), 0);
        				}
	    			}
	    			else {
        				if (audioCacheService != null) {
	    					audioCacheService.setProgress(playlist.getUri(pos), 0);
        					flush = true;
        				}
	    			}
	    			
	    			if (flush) {
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) { adapter.notifyDataSetChanged(); }
	    			}
	        	}
	        	break;
	        // Deletes the cached copy, directly when the cache service is bound and otherwise
	        // through a DELETE intent.
	        case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(pos);
					if (audioItem != null) { 
						if (audioCacheService != null) {
						    audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
	            			Intent cacheIntent = new Intent(
        					    "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
        					    null,
        					    getApplicationContext(),
        					    AudioCacheService.class);
        			    	cacheIntent.putExtra(
        			    		"com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", 
        			    		audioItem.uri);
        			    	startService(cacheIntent);
						}
					}
				}
	        	break;
	        default:
	        	return super.onContextItemSelected(item);
	    }
        
        // Every group this switch handles counts as consumed; unknown groups returned through
        // super above.
        return true;
    }

	@Override
	public final void onTrackClicked(int pos) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (pos >= 0) { 
			playTrack(pos); 
			
			eventName();
			getString(R.string.Audio34186_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio34186");
		}
	}
	
	
    /**
     * True when the service holds a playlist isSameAs this activity's; the next, prev, seek and
     * state-broadcast paths act on the service only then.
     */
    private boolean isPlaylistActive() {
    	return audioService != null &&
			playlist != null && 
    		playlist.isSameAs(audioService.getPlaylist()); 
    }

    /**
     * Selects pos in the activity's playlist, hands that playlist to the service and sends a PLAY
     * intent with the index. The item comes from the adapter, so with no adapter or no item at
     * pos, or with no service reference, nothing is sent.
     */
    private void playTrack(int pos) { 
		int trackIndex = pos;

		if (playlist != null) { playlist.setCurrentIndex(pos); }

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? 
			((PlaylistAdapter) adapter).getItem(pos) 
			: null;
        
		AudioItem item = audioItem; 
		if (item != null) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
        		audioService.startPosition = 0;
        		audioService.setAutoResume(false);
	            
	        	Intent intent = new Intent(
	            		audioService.getPlayAction(),
	            		null, 
	            		this, 
	            		audioService.getClass());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
	            
				startService(intent);

    	        // Clearing the title view makes updateServiceUi take the new track's title from
    	        // the service instead of keeping the old status text.
    	        trackTitleView = null;

    	        // When the connection was lost, the same intent is used to bind again, and
    	        // onServiceConnected refreshes the UI; when still bound, the UI is refreshed now.
    	        if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	        }
    	        else {
    	        	updateServiceUi();
    	        }
        	}
		}
	}
    
    
	private SharedPreferences getPrefs() {
		// A named preferences file holding "REPEAT_MODE" and "PLAYLIST_MODE"; it is separate from
		// getPreferences, which holds the list position and playback state.
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private void setRepeatMode(RepeatMode mode, String toastText) {
		// The mode goes to the service, the activity's playlist, the icon and preferences in turn;
		// commit writes synchronously so getRepeatMode reads the new value right away.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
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
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void setShuffleMode(ShuffleMode mode, String toastText) {
		// Switching to SHUFFLE reshuffles the activity's list at once; switching to SEQUENTIAL
		// only changes the mode field.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no activity list or
				// hasSameOrder reports that the two orders differ.
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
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
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Preferences are read first with OFF as default; valueOf throws
			// IllegalArgumentException for a stored name that is not a RepeatMode. The fallbacks
			// below run only if prefs is null.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
    		// Same lookup as getRepeatMode with "PLAYLIST_MODE" and SEQUENTIAL as default; an
    		// unknown stored name makes valueOf throw.
    		shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
    	if (shuffleMode == null){ 
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
    		else shuffleMode = ShuffleMode.SEQUENTIAL;
    	}
    	
    	return shuffleMode;
	}
    
    private void savePlaylistState() { 
		if (layoutManager != null) {
			// The first fully visible row is stored; NO_POSITION, for example an empty list, is
			// saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if (editor != null) {
		            editor.putInt("listIndex", index);
				    
		    		// The playlist's playback state is stored by enum name next to its current
		    		// index, under "playerState" and "currentTrack".
		    		if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
		    		
		            editor.commit();
		    	}
			}
		}
    }
	
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is always placed on the action bar when sharing is enabled and removed
        // from the menu otherwise.
        if (shareOptionEnabled) {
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
        // The refresh item is kept only for playlists that can be refreshed; its reference serves
        // start and stop of the animation, and a request made before the menu existed is honored
        // now.
        if (needRefresh) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if (startProgressWhenReady) {
        		startRefreshAnimation();
        	}
        }
        else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }
		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from the stored modes each time the menu opens, so they
		// follow changes made through the indicator buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL 
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true); 
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true); 
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = false;
		
        switch (item.getItemId()) {
        // Always reports that there is no current track.
        case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
        case R.id.share:
	        String text = "";
			// With a track in the service, the text is the listening_to string around the
			// now-playing text, unless that equals the no-track string. For a remote item the uri
			// follows after a space. Example: title T and remote uri U give the listening_to text
			// for T, a space, then U.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
		        if (title != null && title.length() > 0) {
		        	if (!title.equals(getString(R.string.no_track))) {
		        		text = getString(R.string.listening_to, title);
		        	}
		        }
		        AudioItem audioItem = audioService.getCurrentItem();
		        if (audioItem != null) {
				    if (audioItem.isRemote()) {
				    	if (text.length() > 0) text += " ";
					    text += audioItem.uri;
				    }
		        }
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
		        AudioItem audioItem = playlist.getCurrentItem();
		        text = getNowPlayingText(audioItem);
	        }
	        handled = true;
	        
	        if (text.length() == 0) {
		        text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
	        }
	        intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, text);
	        startActivity(intent);
        	break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null); 
        	break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null); 
        	break;
        case R.id.repeat_mode_off:
        	// The repeat choices count as handled only when a playlist exists; otherwise they fall
        	// through to the superclass.
        	if (playlist != null) {
				handled = true;
	        	setRepeatMode(RepeatMode.OFF, null);
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
				handled = true;
	        	setRepeatMode(RepeatMode.ONE_TRACK, null);
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
				handled = true;
	        	setRepeatMode(RepeatMode.ALL_TRACKS, null);
        	}
        	break;
        case R.id.refresh:
        	// The scroll position is saved before expanding, so updateAdapter restores it when the
        	// expanded list arrives.
        	savePlaylistState();
			expandPlaylist();

	        handled = true;
	        eventName();
	        getString(R.string.Audio34186_activity_title);
	        Analytics.trackEvent("Audio", "Refresh", "Audio34186");
	        Analytics.trackEvent("Audio", "Refresh", null);
        	break;
        case R.id.stop:
        	if (audioService != null) {
	        	intent = new Intent(
        			audioService.getStopAction(),
        			null,
        			this,
        			audioService.getClass());
    			startService(intent);
        	}
			handled = true;
        	break;
        }
      
        return handled ? true : super.onOptionsItemSelected(item);
	}

	private void expandPlaylist() {
		// Hands the manager a playlist built from path, modes and id alone as its current
		// playlist, then asks it to expand the resource arrays into it. The manager saves the
		// result to "Audio34186_playlist.json" and reports back with PLAYLIST_EXPANDED or ERROR;
		// the refresh animation runs until then.
		Intent intent = new Intent(
    		"com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.action.EXPAND",
    		null, 
    		getApplicationContext(), 
    		Audio34186_PlaylistManager.class);
    	
    	PlaylistExpander expander = new PlaylistExpander(this);
    	expander.path = "Audio34186/playlist_254216_214224_34186";
    	expander.loadMode = LoadMode.AUTOMATIC;
    	expander.shuffleMode = getShuffleMode();
    	expander.repeatMode = getRepeatMode();
    	expander.id = getClass().getName();
    	Audio34186_PlaylistManager.setCurrentPlaylist(expander.build());
    	
    	int filesResId = R.array.Audio34186_track_files;
    	int titlesResId = R.array.Audio34186_track_titles;
    	int descriptionsResId = R.array.Audio34186_track_descriptions;
    	int trackTypesResId = R.array.Audio34186_track_types;
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", filesResId);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34186_playlist.json");    	
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	
    	startRefreshAnimation();
	}
	
	private boolean canWriteSettings() {
		// Before Android M the write-settings permission is granted at install time, so it counts
		// as held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private void checkStorageAndSet(int type, int trackIndex) {
		// The request is recorded first so a permission result or dialog answer can finish it
		// later.
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system says to explain, a dialog asks first and only OK requests the
			// permission; the request code is the type, which onRequestPermissionsResult switches
			// on.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: 
								ActivityCompat.requestPermissions(
	    							Audio34186.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									pendingRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), positiveButtonListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(
	    			this, 
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
					type);
			}
		}
		else {
			// With storage permission held, the sound is set at once and the pending request is
			// cleared.
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case RingtoneManager.TYPE_NOTIFICATION: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons use the same listener, which tells them apart by the which argument;
		// dismissing the dialog goes through the cancel listener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveButtonListener)
			.setNegativeButton(android.R.string.cancel, positiveButtonListener)
			.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the sound type; a grant sets the sound for pendingTrackIndex, a
		// denial sets nothing. The pending fields are cleared in every case.
		switch (requestCode) {
	        case RingtoneManager.TYPE_RINGTONE: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case RingtoneManager.TYPE_NOTIFICATION: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    			setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
            }
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private void requestWriteSettings(int requestCode, int trackIndex) {
		// Records the request, then asks the user to open the system screen for this package's
		// write-settings grant; onActivityResult with code 50 resumes.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE: 
		    			Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    				intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
	    				startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(
			getString(R.string.write_settings_permission_request), 
			positiveButtonListener,
			cancelListener);
	}

	/**
	 * Can be called off the main thread, so the fields and the dialog are updated inside a
	 * Runnable posted to handler. Clearing pendingTask and pendingItem first marks the fetch as
	 * finished.
	 */
	void showTrackInfo(
    	final AudioItem item,
    	final ShoutcastMetadata result) {
		pendingTask = null;
    	pendingItem = null;
    	
    	if (handler != null) {
    		handler.post(new Runnable() {
                @Override
                public void run() {
                	// The progress dialog is removed rather than dismissed, so the next
                	// showDialog(3) builds a new one and prepares it again.
                	removeDialog(3);

                	// A null result, or the very empty() instance, means there is no stream
                	// metadata: the title is the item title alone and the stream section stays
                	// empty.
                	if (result == null || result == ShoutcastMetadata.empty()) { 
                		trackInfoTitle = item.title;
                		trackInfoShoutcast = "";
                	}
                	else {
                		String crlf = System.getProperty("line.separator");
                		// A song title is appended after two line separators. Example: item
                		// "Station" and song "Track" give "Station", a blank line, then "Track".
                		if (result.getSongTitle().length() > 0) {
                    		trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                		}
                		else {
                			trackInfoTitle = item.title;
                		}
                		// A nonzero status reads as online. The stream section then lists status,
                		// current and unique listeners, peak, maximum and bitrate on separate
                		// lines.
                		String status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                		String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                		String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                		String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                		String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                		
                		trackInfoShoutcast = status 
                			+ crlf + currentListeners
                			+ crlf + peakListeners
                			+ crlf + maxListeners
                			+ crlf + bitrate;
                	}
               		// Artist, album and year are always cleared here; only title, stream section
               		// and description come from this call.
               		trackInfoArtist = "";
               		trackInfoAlbum = "";
               		trackInfoYear = "";
               		trackInfoDescription = item.description;
                	
                	trackInfoScrollY = 0;
                	showingTrackInfo = true;
                	showDialog(2);
                	
                	// The analytics label depends on whether the item's uri differs from
                	// lastBadHtml.
                	String html = item.uri;
                	if (isNewHtml(html)) {
    	        		Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
    	        	}
    	    		else {
    	        		Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
    	    		}
                }
            });
    	}
	}
	
	private boolean isNewHtml(String html) { 
		// False for a null uri or one equal to lastBadHtml. Example: lastBadHtml null and uri "x"
		// give true.
		return html != null && !html.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
    {
    	// Dialog 2 shows track info. Its view is kept in trackInfoView so that onPrepareDialog can
    	// fill it and onSaveInstanceState can read its scroll offset; OK and cancel both clear
    	// showingTrackInfo.
    	switch (id) {
    		case 2: {
    			trackInfoView = LayoutInflater.from(this).inflate(
    				R.layout.audio_track_info,
    				null);
           		
    			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    			android.support.v7.app.AlertDialog dialog = builder.setTitle(R.string.track_info_dialog_title)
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
					})
    			    .create();
    			return dialog;
    		}
    		// Dialog 3 is the indeterminate progress shown during a fetch. Cancelling it cancels
    		// the task and removes the dialog, so the next fetch starts with a fresh one.
    		case 3: {
           		ProgressDialog dialog = new ProgressDialog(this);
           		dialog.setMessage(getString(R.string.getting_track_info));
           		dialog.setIndeterminate(true);
	            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface arg0) {
	                	if (pendingTask != null) {
	    					pendingTask.cancel(true);
	    					pendingTask = null;
	    					pendingItem = null;
	    					removeDialog(3);
	    				}
	                }
	            });
	            return dialog;
    		}
    		default:
        		return super.onCreateDialog(id);
    	}
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Refills every section from the trackInfo fields each time dialog 2 is shown; a section
		// whose text is null or empty has its heading, divider and text hidden.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = null;
	    		
	        	textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	        	if (textView != null) { 
	    			// An empty title shows the "no title" string instead of a blank line.
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    				textView.setText(trackInfoTitle);
	    			}
	    			else {
	    				textView.setText(getString(R.string.track_has_no_title));
	    			}
	        	}
	    		
	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        	View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                	if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                	if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
	    			if (textView != null) { 
	    				textView.setText(trackInfoArtist);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	        	}
	        	else {
                	if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                	if (artistLine != null) { artistLine.setVisibility(View.GONE); }
	    			if (textView != null) { textView.setVisibility(View.GONE); }
	        	}
	
	        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        	View albumLine = trackInfoView.findViewById(R.id.album_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                	if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                	if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
	    			if (textView != null) { 
	    				textView.setText(trackInfoAlbum);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	        	}
	        	else {
                	if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                	if (albumLine != null) { albumLine.setVisibility(View.GONE); }
	    			if (textView != null) { textView.setVisibility(View.GONE); }
	        	}
	
	        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        	View yearLine = trackInfoView.findViewById(R.id.year_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
	    			if (textView != null) { 
	    				textView.setText(trackInfoYear);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	        	}
	        	else {
	        		if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
	    			if (textView != null) { textView.setVisibility(View.GONE); }
	        	}
	
	        	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                	if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                	if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
	    			if (textView != null) { 
	    				textView.setText(trackInfoShoutcast);
	    				textView.setVisibility(View.VISIBLE);
	    			}
	        	}
	        	else {
                	if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                	if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
	    			if (textView != null) { textView.setVisibility(View.GONE); }
	        	}
	
	        	final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	        	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        	textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                	if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                	if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                	if (textView != null) { 
	    				textView.setText(trackInfoDescription);
	    				textView.setVisibility(View.VISIBLE);

	    				// The saved scroll offset is applied through post, after the dialog's
	    				// layout pass, because a scroll before layout would be clamped to 0.
	    				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if (scrollView != null) {
	    		    		scrollView.post(
	    			    		new Runnable() {
	    			    			@Override
	    			    			public void run() {
	    			    				scrollView.scrollTo(0, trackInfoScrollY);
	    			    			}
	    			    		}
	    					);
	    				}
	        		}
	        	}
			    else {
                	if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                	if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                	if (textView != null) { textView.setVisibility(View.GONE); }
			    }
			}
		}
		else if (id == 3) {
			// Showing dialog 3 starts the fetch for pendingItem. Live streams fetch stream
			// metadata unless their uri equals lastBadHtml, which shows info with empty metadata
			// at once; assets are read from the package; any other item is fetched remotely.
			AudioItem lastItem = pendingItem;
			if (lastItem != null) {
				AudioItem item = lastItem;
				boolean isLiveStream = item.type.isLiveStream();
        		if (isLiveStream) {
	        		String html = item.uri;
	        		if (isNewHtml(html)) {
	        			pendingItem = item;
        	    		
			        	Audio34186TrackDownloadListener listener = new Audio34186TrackDownloadListener(this, item);
			        	MetadataFetchTask loader = new MetadataFetchTask(listener);
		    			pendingTask = loader;
	    				loader.execute(new String[] { html });
	        		}
	        		else {
	        			showTrackInfo(item, ShoutcastMetadata.empty());
	        		}
        		}
        		else {
					pendingItem = item;
					
			        Audio34186TrackInfoCallback listener = new Audio34186TrackInfoCallback(this, item);
		        	if (item.isAsset()) {
		        		AssetInfoTask assetTask = new AssetInfoTask(listener);
		        		pendingTask = assetTask;
		        		
		        		try {
		    				String file = item.uri;
		    				String sourcePath = playlist != null ? playlist.folder : null;
		    				// Asset paths are relative to the playlist folder when there is one.
		    				// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
		    				if (sourcePath != null && !"".equals(sourcePath)) {
		    					file = sourcePath + "/" + file;
		    				}
		    				AssetFileDescriptor fd = getAssets().openFd(file);
		    				assetTask.execute(new AssetFileDescriptor[] { fd });
		    			} 
		    			catch (IOException ioe) {
		    				ioe.printStackTrace();
		    				pendingTask = null;
		    				pendingItem = null;
		    		    	if (handler != null) { 
		    		    		handler.post(new Audio34186TrackInfoErrorTask(this, item));
		    		    	}
		    			}
		        	}
		        	else {
		        		RemoteInfoTask fetchTask = new RemoteInfoTask(listener);
		        		pendingTask = fetchTask;
		        		fetchTask.execute(new String[] { item.uri });
		        	}
        		}
			}
			else {
		    	if (handler != null) { 
		    		handler.post(new Audio34186TrackInfoFailedTask(this));
		    	}
	    		Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onUserLeaveHint() { 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Request 50 is the return from the write-settings screen. If the grant is now held and a
	  // request is pending, the storage check continues; otherwise the pending request is dropped.
	  switch (requestCode) {
	          case 50:
		  if (canWriteSettings() == true) {
			  if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
				checkStorageAndSet(pendingRequestCode, pendingTrackIndex);
			  }
	          }
	          else {
	      		pendingRequestCode = -1;
	      		pendingTrackIndex = -1;
	          }
	  }
	  super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE
        // reports no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void setRingtone(
		int trackIndex, 
		int type) {
		// Needs mounted external storage and a valid playlist index. Live streams and, on devices
		// without a phone, ringtones are refused with a toast; otherwise SetRingtoneService does
		// the work from the item, folder and type.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
	    		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
	    		
	    		if (item != null) {
					if (item.type.isLiveStream()) {
				    	Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				    }
			    	else {
			    		if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			    		}
			    		else {
				    		Intent intent = new Intent(Audio34186.this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
				        	startService(intent);
			    		}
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
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), 
				Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int type) {
		// Every caller in this class passes one of the three RingtoneManager types listed here;
		// any other value throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private String getNowPlayingText(AudioItem audioItem) {
		// Builds "title (album, artist, year)" from the fields present, adds the uri for remote
		// items, or uses the uri alone when there is no title, then wraps it in listening_to.
		// Example: title "John 3", album "NT", year "1999" and no artist give "John 3 (NT, 1999)".
		String text = "";
        if (audioItem != null) {
        	String title = audioItem == null ? null : audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) title += ", " + artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) title += ", " + year;
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) title += " ";
					title += audioItem.uri;
				}
				text = title;
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
        }
        
        String listeningTo = getString(R.string.listening_to, text);
        return listeningTo;
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			// Play hands the activity's playlist to the service and plays its current index, or 0
			// without a playlist.
			if (v.getId() == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
			        audioService.startPosition = 0;
			        
			        Intent intent = new Intent(
		        		audioService.getPlayAction(),
		        		null, 
		        		this, 
		        		audioService.getClass());
					intent.putExtra(
						"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
					    "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 
					    0);
					
		        	startService(intent);
					
					eventName();
					getString(R.string.Audio34186_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio34186");
				}
	        }
	    	else if (v.getId() == R.id.pause) {
				if (audioService != null) {
		        	Intent intent = new Intent(
			    		audioService.getPauseAction(),
			    		null, 
			    		this, 
			    		audioService.getClass());
					startService(intent);
				}
	        }
	    	else if (v.getId() == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
						audioService.getStopAction(),
						null, 
						this, 
						audioService.getClass()));
				}
	        }
	        else if (v.getId() == R.id.prev) {
	        	// When the service plays this list, prev and next go to the service. Otherwise
	        	// only the activity's selection moves and the list is redrawn; nothing starts
	        	// playing.
	        	boolean isPlaylistActive = isPlaylistActive();
	        	if (isPlaylistActive) {
			        Intent intent = new Intent(
			    		audioService.getPreviousAction(),
						null, 
						this, 
						audioService.getClass());
					startService(intent);
	        	}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				    else {
				    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
				}
	        }
	        else if (v.getId() == R.id.next) {
	        	boolean isPlaylistActive = isPlaylistActive();
	        	if (isPlaylistActive) {
			        Intent intent = new Intent(
			    		audioService.getNextAction(),
			        	null, 
			        	this, 
			        	audioService.getClass());
					startService(intent);
	        	}
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				    else {
				    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
				}
	        }
			else if (v.getId() == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new mode.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (v.getId() == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
				// step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
				}
			}
		}
	}
	
	
    private void startRefreshAnimation() {
    	// Expanding the refresh item's action view shows its progress view. Without the menu the
    	// request is remembered in startProgressWhenReady.
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        	startProgressWhenReady = false;
    	}
    	else {
    		startProgressWhenReady = true;
    	}
    }
    
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	startProgressWhenReady = false;
    }
    
    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				// Each tick applies blinkVisible and then flips it. Example: starting from false,
				// the first tick hides the label and the next shows it.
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
		}
	);

	private Runnable progressUpdater = new Runnable() {
    	@Override
    	public void run() {
    		// Shows the service position on the seek bar and label; -1 means no position and shows
    		// "0:00". It reschedules itself every 1000 ms only while the service is playing, so
    		// pausing ends the chain.
    		if (audioService != null) {
    			if (seekBar != null) {
			        int position = audioService.getCurrentPosition();
			        if (position != -1) { 
			        	seekBar.setProgress(position);
    	    			setCurrentTimeText(TimeFormatter.format(position));
    				}
			        else {
			        	seekBar.setProgress(position);
    	    			setCurrentTimeText("0:00");
			        }
	
		      		if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000);
		      		}
	      		}
    		}
    	}
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        	// Takes the service from the binder and marks the connection as bound before
        	// refreshing the controls.
        	audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

        	updateServiceUi();
        	
			if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) { 
				if (blinker != null) { blinker.start(); }
			}

        	// When the service already holds a non-empty list that isSameAs this one, the activity
        	// adopts the service's instance, so both share one playlist object; otherwise the
        	// service is given the activity's list.
        	if (playlist != null && audioService != null) {
	        	Playlist servicePlaylist = audioService.getPlaylist();
	        	if (servicePlaylist != null && servicePlaylist.size() != 0) {
	            	if (playlist.isSameAs(servicePlaylist)) {
	            		playlist = servicePlaylist;
	            		audioService.startPosition = 0;
	            		audioService.setAutoResume(false);
	                    
	                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	       		        if (adapter != null) { adapter.setPlaylist(playlist); }
	            	}
	        	}
	        	else {
            		audioService.setPlaylist(playlist);
            		audioService.startPosition = 0;
            		audioService.setAutoResume(false);
	        	}
	        	
        		// A pending auto-play started before the service connected is carried out now.
        		// As in updateAdapter, this path plays only when the service is stopped or paused
        		// on another playlist.
        		if (autoPlayTrack >= 0) {
        			if (audioService.isStopped() ||
        					(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
        				playTrack(autoPlayTrack);
        			}
        			autoPlayTrack = -1;
            		autoPlayPending = false;
        		}
        		else if (autoPlayPending) {
            		playTrack(0);
        			autoPlayPending = false;
        		}
        	}
        	
            // The icons are redrawn from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the bound flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
        	// The cache file is selected and the per-activity cache data merged in before the scan
        	// starts, so the scan sees the merged entries.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;
            
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio34186_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;

            // trackInfoLoader is cleared with the binding.
            trackInfoLoader = null;
        }
    };
    
    private void updateServiceUi() {
    	// The seek bar is looked up on every call, because onStop clears the reference.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	// With no service, or the service on another playlist, the controls are reset to an
	    	// idle state showing the no-track title.
	    	if (audioService == null || !isPlaylistActive()) {
	    		seekBar.setEnabled(false);
	            seekBar.setProgress(0);
	            
	            setPlayPauseVisible(false);
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
    	        if (adapter != null) { adapter.notifyDataSetChanged(); }
	    	}
	    	else {
	            seekBar.setEnabled(true);
	            
	            if (audioService.hasTrack()) {
	            	seekBar.setMax(audioService.getDuration());

	            	// The title is taken from the service only when the title view was dropped, no
	            	// status text exists or it is the no-track string; an error message shown in
	            	// the title is left in place otherwise.
	            	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	            		setTrackTitle(audioService.getNowPlayingText());
	            	}
	            	
	            	int position = audioService.getCurrentPosition();
	                if (position != -1) { 
	                	seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.format(position));
	    			}
	                else {
	                	seekBar.setProgress(0);
	    				setCurrentTimeText("0:00");
	                }
	                
				    int duration = audioService.getDuration();
			        if (duration != -1) { 
			        	setTotalTimeText(TimeFormatter.format(duration)); 
		        	}
			        else {
		        		setTotalTimeText("0:00"); 
			        }
	
	        	    // Starts a progress chain while playing; a paused or stopped track shows a
	        	    // still position.
	        	    if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000);
	        	    }
	            }
	            else {
	                seekBar.setProgress(0);
	            }

	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar) {}

	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar) {}

	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                	// Only seeks made by the user move playback, and only for this playlist;
	                	// updates from progressUpdater arrive with fromUser false.
	                	if (fromUser) {
		    	        	if (audioService != null) {
		    	        		if (isPlaylistActive()) {
			    	    	        audioService.seekTo(progress);
		    	        		}
			                    setCurrentTimeText(TimeFormatter.format(progress));
		    	        	}
	                	}
	                }
	            });
	
	            setPlayPauseVisible(audioService.isPlaying());
	    	}
    	}
    }
    
 
    private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager to load the saved playlist JSON with the given max age; the answer is
		// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
		Intent intent = new Intent(
    		"com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.action.LOAD",
    		null, 
    		Audio34186.this, 
    		Audio34186_PlaylistManager.class);
		intent.putExtra(
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
			"Audio34186_playlist.json");
    	intent.putExtra(
    		"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
    		maxAgeMillis);
    	startService(intent);
    }

    private void savePlaylist() {
		Intent intent = new Intent(
    		"com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.action.SAVE",
    		null, 
    		Audio34186.this, 
    		Audio34186_PlaylistManager.class);
		intent.putExtra(
			"com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
			"Audio34186_playlist.json");
		// The manager reads the playlist to write from its current-playlist slot, so it is set
		// before the SAVE intent is sent.
		Audio34186_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
    	if (audioService != null && loadedPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.prepare();
    			// When the service's list does not match the loaded one, the service's current
    			// track is looked up in the loaded list, first by item and then by uri, and made
    			// current there. A service list that is not even isSameAs the loaded one is left
    			// untouched and the method returns.
    			if (!servicePlaylist.matches(playlist)) {
    				if (!servicePlaylist.isSameAs(loadedPlaylist)) {
    					return;
    				}
    				int trackIndex = servicePlaylist.getCurrentIndex();
    				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if (currentItem != null) {
    						trackIndex = loadedPlaylist.indexOf(currentItem);
    						if (trackIndex == -1) {
    							trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
    						}
    					}
    					else {
    						trackIndex = -1;
    					}
    				}
    				if (loadedPlaylist.isValidIndex(trackIndex)) {
    					loadedPlaylist.setCurrentIndex(trackIndex);
    				}
    			}
    			// The loaded list takes the service's playback state, and is then given to the
    			// service, which starts from position 0.
    			loadedPlaylist.playbackState = audioService.getState();
    		}
    		audioService.setPlaylist(loadedPlaylist);
    		audioService.startPosition = 0;
    	}
    }

    
    private void setPlayPauseVisible(boolean visible) { 
    	// The argument means "playing". Only for this playlist does the pause button show;
    	// otherwise the play button shows.
    	visible = visible && isPlaylistActive();
    	
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
        	if (visible) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
          		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
        	if (visible) {
          		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }
    
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
				break;
			// Shuffle on keeps the current drawable and only switches to the active color.
			case SHUFFLE: 
				shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				// ONE_TRACK has its own icon; ALL_TRACKS uses the plain repeat icon in the active
				// color, which sets it apart from OFF.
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
					repeatView.setColorFilter(this.themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void showToast(String message) {
		// One Toast is reused, so a quick second toggle replaces the text on screen rather than
		// queueing another toast.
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
	
    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
    	if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null) currentTimeView.setText(text);
    }
    
    private void setTrackTitle(String trackTitle) {
    	// The text is recorded in statusText before the view is updated; it is saved with the
    	// instance state and updateServiceUi consults it.
    	statusText = trackTitle;
    	if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    	if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }
    
    private void stopBlinking() {
    	// Stops the blinker and leaves the time label visible, whichever phase it was in.
    	if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, final Intent intent) {
        	String action = intent.getAction();
        	
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
	
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, final Intent intent) {
        	String action = intent.getAction();
        	
			if ("com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Worked out before the playlist field is replaced, so it compares the service's
        		// list with the old playlist: true when the service has none or the same one.
        		boolean updateAudioService = audioService != null &&
        			(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist));
        		
				// The user's stored modes are read first and put on the loaded list, overriding
				// whatever modes the file held.
				RepeatMode preRepeatMode = getRepeatMode();
				ShuffleMode preShuffleMode = getShuffleMode();
        		
            	Playlist loadedPlaylist = Audio34186_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) { 
            		playlist = loadedPlaylist;
            		playlist.repeatMode = preRepeatMode;
            		playlist.shuffleMode = preShuffleMode;
            		
            		syncServicePlaylist(playlist);
	            		
    				updateAdapter();
            		updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
            		
            		// The newly loaded list is written back through the manager right away.
            		savePlaylist();
                    
            		if (updateAudioService) {
						audioService.setPlaylist(playlist);
                		audioService.startPosition = 0;
            		}
                   	updateServiceUi();
        			if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) { 
        				if (blinker != null) { blinker.start(); }
        			}
            	}
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// A load that failed, for example with no saved file, falls back to expanding from
            	// the resource arrays.
            	expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same handling as a load, without the save, because expandPlaylist asked the
        		// manager to save after expanding; the refresh animation stops even when no
        		// playlist came back.
        		boolean updateAudioService = audioService != null &&
    				(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				RepeatMode preRepeatMode = getRepeatMode();
				ShuffleMode preShuffleMode = getShuffleMode();
        		
            	Playlist loadedPlaylist = Audio34186_PlaylistManager.getCurrentPlaylist();
            	if (loadedPlaylist != null) { 
            		playlist = loadedPlaylist;
            		playlist.repeatMode = preRepeatMode;
            		playlist.shuffleMode = preShuffleMode;

            		syncServicePlaylist(playlist);
		    			
	    			updateAdapter();
		    		updateShuffleIcon(getShuffleMode());
		    		updateRepeatIcon(getRepeatMode());
                    
        			if (updateAudioService) { 
						audioService.setPlaylist(playlist);
	            		audioService.startPosition = 0;
        			}
            	}
            	
        		stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio34186.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
        		if (statusText != null) {
	                // valueOf throws for a status name that is not a PlaylistStatus. Only a failed
	                // expansion needs action: the refresh animation is stopped.
	                PlaylistStatus status = PlaylistStatus.valueOf(statusText); 
    				switch (status) {
    					case ERROR_SAVING:
    						break;
    					case ERROR_LOADING:
    						break;
    					case ERROR_EXPANDING: {
	                		stopRefreshAnimation();
	                		break;
    					}
    					default: break;
    				}
        		}
            }
        }
    }
	
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, final Intent intent) {
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, final Intent intent) {
        	String action = intent.getAction();

        	// Broadcasts about another playlist are ignored, so the controls show only this list's
        	// playback.
        	if (!isPlaylistActive()) return;

        	if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
            	String stateText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
		    	intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

            	PlaybackState playbackState = PlaybackState.valueOf(stateText);
	        	RecyclerView.Adapter adapter;
                switch (playbackState) {
		    		// Preparing shows the pause button and a zero position so that the control
		    		// responds before audio starts.
		    		case Preparing:
	    				if (audioService != null) {
		    	        	setTrackTitle(audioService.getNowPlayingText());
	    				}

		    	    	setPlayPauseVisible(true);
	        	    	stopBlinking();

                		if (seekBar != null) seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    	    	break;
                	// Stopped resets position and buttons and blanks the title, unless it already
                	// shows the no-track string.
                	case Stopped: 
                		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		                if (seekBar != null) seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    	    	setPlayPauseVisible(false);
		    	    	stopBlinking();

		                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                	setTrackTitle("");
		                }
                        break;
		    	    case Playing:
		    			updateServiceUi();
		    	    	setPlayPauseVisible(true);
	        	    	stopBlinking();
		                break;
	    			// Paused shows the play button and starts blinking the time label; Playing
	    			// stops the blink.
	    			case Paused:
	    		    	setPlayPauseVisible(false);
		    			if (blinker != null) { blinker.start(); }
	                    break;
	                default:
	                	break;
                }

		    	// The list is redrawn after every state change so the rows reflect the new play
		    	// state.
		    	adapter = recyclerView.getAdapter();
    	        if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
	    	else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
	    			int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
			    	seekBar.setProgress(seekPosition);
	    			setCurrentTimeText(TimeFormatter.format(seekPosition));
	    		}
		    }
	    	else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	// An empty text becomes the no-track string. While stopped, a title already
	        	// blanked stays blank. Example: stopped with statusText "" gives "" instead of the
	        	// new text.
	        	String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
	        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
	        		nowPlayingText = getString(R.string.no_track);
	        	}
	        	else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
	                if (statusText != null) {
		                if (!statusText.equals(getString(R.string.no_track))) {
		                	nowPlayingText = "";
		                }
	                }
	        	}
	        	
	        	setTrackTitle(nowPlayingText);
	        }
	        else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	    	else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
	    		// The error text goes into the title and into statusText, and updateServiceUi
	    		// keeps it until the title view reference is dropped.
	    		String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
	        	if (errorMessage != null) { 
	        		setTrackTitle(errorMessage);
	        	}
	    	}
        }
    }
}
