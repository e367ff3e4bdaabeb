/*
 * Hosts an audio playlist screen: a RecyclerView of tracks, a transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) and per-track context menus, while playback runs in
 * the bound AudioService and downloads in the bound AudioCacheService. The playlist is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio26568_PlaylistManager, whose results come back as local broadcasts that replace the
 * playlist field, sync it into the service and redraw the list. Both services are bound in onStart
 * and unbound in onStop. refreshPlayerState fills in position and duration only when audioService
 * is set and holds this screen's playlist, and otherwise shows the no-track state. Shuffle and
 * repeat modes live in a named SharedPreferences file and are reread whenever a playlist is built
 * or an icon drawn. Track info, ringtone assignment and cache actions start from the context menu
 * and finish in dialogs, permission callbacks or services.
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
 * Receives clicks from the transport buttons through onClick, and row taps and context-menu
 * requests from PlaylistAdapter and ContextMenuHelper, so track actions reach the services through
 * this activity.
 */
public class Audio26568 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	/**
	 * Local-broadcast receivers for the audio service, the ringtone service and the playlist
	 * manager. Each is created and registered in onStart when null, then unregistered and set back
	 * to null in onStop, so a null field means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it is shared by every instance of this activity; isHelperEnabled asks it with the
	 * key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Cache scan currently running, if any. startPlaylistCacheTask cancels the old one before
	 * starting another, and onStop cancels it; the scan loop checks isCancelled before each track.
	 */
	private CacheSyncTask cacheSyncTask;

	@Override
    protected final boolean isHelperEnabled() {
    	return activityHelper.isEnabled(this, "none");
    }
    
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio26568_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);

	}

	/**
	 * Inflated in onCreateDialog for TRACK_INFO_DIALOG and read back in onPrepareDialog and
	 * onSaveInstanceState. trackInfoScrollY carries the dialog's scroll offset across a restart
	 * and is reapplied after layout.
	 */
	private View trackInfoView;
	int trackInfoScrollY;

	/**
	 * Text shown in the track info dialog. applyTrackInfo fills it, onPrepareDialog hides any
	 * section whose string is null or empty, and the values travel through the saved-instance
	 * bundle so a recreated dialog is refilled without a new fetch.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	
	/**
	 * Track whose info is being fetched. It is set by the info context item before PROGRESS_DIALOG
	 * is shown, read by onPrepareDialog to start the loader, and cleared by showTrackInfo, by
	 * cancelling the progress dialog or on failure. It is saved as a Parcelable, and on restore
	 * its presence counts as a pending info request.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Loader currently fetching track info, kept so onDestroy or a cancelled progress dialog can
	 * cancel it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Uri of the last live stream whose metadata fetch failed. isNewTrackHtml compares against it,
	 * so asking again for that stream skips the fetch and opens the dialog with empty metadata. It
	 * is volatile, so a write from the loader's error callback is visible to other threads.
	 */
	volatile String lastBadHtml;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// playlist recyclerview and associated data
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once the playlist and the service are both present; refreshList and
	 * onServiceConnected consume it and clear it.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null when the menu has not been created or the refresh item was
	 * removed; startRefreshProgress and stopRefreshProgress act on it when present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Spinner requested before the menu existed; onCreateOptionsMenu starts it once
	 * refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; the expandable-playlist paths in onCreate set it.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog should be visible. Its OK button or a cancel clears it, and
	 * it is saved across restarts.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Passed to TrackLabels.getLabel to build fallback share text when no track text could be
	 * formed.
	 */
	int nowPlayingIndex = -1;
	
	/**
	 * Ids for the managed showDialog/onCreateDialog dialogs, and the request code for the system
	 * write-settings screen. The runtime-permission requests use codes 1 to 3 instead, one per
	 * sound type.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	private static final int RINGTONE_REQUEST_CODE = 50;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index remembered while a settings
	 * or storage permission is asked for; -1 in either means nothing is pending. Both are reset
	 * together once the request finishes or is refused.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * The playlist shown in the list. It may be replaced by the manager's loaded or expanded
	 * playlist, or by the service's copy in onServiceConnected, after which the adapter is pointed
	 * at the new object.
	 */
	private Playlist playlist;
	private TrackInfoLoader metadataTask;
	/**
	 * Bound playback service, set in onServiceConnected and left in place by onStop; null before
	 * the first connection and after onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Bound cache service; while it is null, cache actions fall back to sending intents to
	 * AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	/**
	 * Read from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so repeated mode changes update its text instead of creating
	 * a new toast each time.
	 */
	private Toast toast = null;

	/**
	 * Color for active icons and texts; tintColor is the dimmer color for inactive shuffle and
	 * repeat icons. Both keep this initial value until applyIconColors sets them from an explicit
	 * color or the toolbar theme.
	 */
	private int primaryColor = -1 ^ (1 << 29);
	private int tintColor = -1 ^ (1 << 29);
	/**
	 * Background of the music controls bar, set by applyColors.
	 */
	private int controlsColor;
	
	/**
	 * serviceBound is true after onServiceConnected, serviceBinding from the bindService call
	 * onward. onStart binds only when both are false and onStop unbinds when either is true, so
	 * one bind is matched by one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches for the context menu: ringtone, notification and alarm entries are added
	 * only when their flag is true, share entries when shareEnabled is.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Visibility phase of the current-time view, flipped on each blinkTimer tick.
	 */
	private boolean titleBlinkState = false;
	/**
	 * Last text passed to setTrackTitle, kept even if the title view is missing. It is saved
	 * across restarts and compared with the no_track string to decide whether a stopped player
	 * should blank the title.
	 */
	private String statusText;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there; used to
	 * dismiss and show dialogs from loader callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
	 * playlist and service are both available, then reset to -1 whether or not playback was
	 * started.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	public Audio26568() {
		super();
	}
	
    /**
     * Builds the screen: inflates the controls, wires the buttons, restores dialog and refresh
     * state from the bundle, then either asks the playlist manager for an expandable playlist or
     * builds a fixed one from resources. Services are not bound here but in onStart, so the
     * adapter can exist before any service.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio26568_activity_title);

		// The controls bar is a ViewStub; NO_ID keeps the inflated layout's own root id instead of
		// giving it the stub's id. If inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayButtons swaps their visibility
		// often; the transport buttons route to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// recyclerview setup
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// restore instance state
		boolean trackInfoPending;
		// trackInfoPending is true if the info dialog was open or an info fetch was underway when
		// state was saved; below it switches the playlist load's max age from 24 hours to 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// Puts the last status line back into the title view before any service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// Playback of this index waits for refreshList or onServiceConnected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		
		// When the manager is idle, this activity decides how to get the playlist. Expandable
		// playlists are loaded asynchronously with a max age of 1000*60*60*24 = 86,400,000 ms (24
		// hours), or 0 when an info dialog is being restored; the result arrives through
		// PlaylistManagerReceiver.
		if (!Audio26568_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio26568_track_types, R.array.Audio26568_track_files);
			if (playlistExpandable) {
				// fetch playlist asynchronously
				needRefresh = true;
				loadPlaylist((!showingTrackInfo && !trackInfoPending ? 1000 * 60 * 60 * 24 : 0));
			}
			else {
				// Fixed playlist: built synchronously from the four resource arrays with modes
				// from preferences and this class name as id, then shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio26568/playlist_254216_214224_26568";
				builder = builder.addTracks(this, R.array.Audio26568_track_files, R.array.Audio26568_track_titles,
						R.array.Audio26568_track_descriptions, R.array.Audio26568_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			// The manager is already busy from a previous instance, so its broadcast is awaited.
			// On a cold start the expandable flag is recomputed because there is no bundle, and an
			// expansion in progress shows the refresh spinner, deferred until the menu exists.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio26568_track_types, R.array.Audio26568_track_files);
			}
			if (Audio26568_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

	    final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyIconColors to take the color from the toolbar theme.
        applyIconColors(-1);

	}
    
	/**
	 * Colors the transport bar. primaryColor comes from the argument, or from the toolbar theme's
	 * text color when it is -1 (unchanged if there is no toolbar theme). tintColor is derived from
	 * it as the theme's inactive shade and used for shuffle and repeat; updateShuffleIcon and
	 * updateRepeatIcon later switch active modes back to primaryColor.
	 */
	private void applyIconColors(int primaryColor) {

		if (primaryColor == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			this.primaryColor = primaryColor;
		}

		tintColor = this.primaryColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.primaryColor);
		}


	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A backgroundColor of -1 leaves the controls bar as it is; iconColor goes to applyIconColors,
	 * where -1 again means the theme color.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int iconColor) {

		if (backgroundColor != -1) {
			this.controlsColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(controlsColor);
			}
		}

		applyIconColors(iconColor);

	}

	
	@Override
	protected void onUserLeaveHint() {
	}
	    
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }
    
	/**
	 * Binds the playback service unless a bind is already active or pending, starts and binds the
	 * cache service, registers the three broadcast receivers and redraws the player. Until
	 * onServiceConnected fires, refreshPlayerState works with whatever audioService still holds,
	 * which is null on the first start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// start the service and bind to it
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
		// reach them.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            if ((audioServiceReceiver = new AudioServiceReceiver()) != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			if ((ringtoneReceiver = new SetRingtoneReceiver()) != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			if ((playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlayerState();

	}
	
	/**
	 * On return from the stopped state with an expandable playlist, the manager's status picks the
	 * next step: EXPANDED reruns the expansion, SAVED reloads the playlist file with the 24-hour
	 * max age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio26568_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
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
		// Stores the scroll row and playback state before the activity can be killed.
		savePosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Writes the playlist to its file unless the manager is still saving or expanding.
		if (playlistExpandable && !Audio26568_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is bound in every onStart, so it is unbound here without a check.
		unbindService(cacheConnection);
		cacheBound = false;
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
		// Dropping the cached views makes the next refreshPlayerState look them up again and take
		// the title from the service.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a running info loader, drops the service reference and stops the blink timer.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackTitle);
		savedState.putString("TrackInfoAlbum", trackAlbum);
		savedState.putString("TrackInfoArtist", trackArtist);
		savedState.putString("TrackInfoYear", trackYear);
		savedState.putString("TrackInfoShoutcast", trackShoutcast);
		savedState.putString("TrackInfoDescription", trackDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	// ----------------------------------------------------------------------
	// the BroadcastReceiver class for listening to intents from AudioService
	// ----------------------------------------------------------------------
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() {
			super();
		}

		/**
		 * Handles playback broadcasts. Nothing happens unless the service is playing this
		 * activity's playlist, so another screen's playback does not change this one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore broadcasts while the service is not playing this activity's playlist
			if (!isPlayingPlaylist()) {
				return;
			}
			
			// Maps the service state to the UI. startTitleBlink stops the blink timer and leaves
			// the time visible, while stopTitleBlink starts it; so Playing and Preparing show a
			// steady time with the pause button, Paused flashes the current time, and Stopped
			// resets the display.
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				
				String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra does not name a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Playing:
						
						// Re-reads duration and position and restarts the once-a-second progress
						// updater.
						refreshPlayerState();

						updatePlayButtons(true);
						startTitleBlink();
						break;
						
					case Paused:
						updatePlayButtons(false);
						stopTitleBlink();
						break;
						
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
						
					case Stopped:
						resetProgressDisplay();
						updatePlayButtons(false);
						startTitleBlink();
						// Keeps the no_track text but blanks any other title once playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Redraws the list so rows reflect the new playback state.
				RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The SEEK_POSITION extra drives both the bar and the current-time text; a
					// missing extra counts as 0.
					int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the no_track string. With the player stopped, a
				// real text is blanked instead unless the title already reads no_track.
				String trackTitle = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}
				setTrackTitle(trackTitle);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	// ----------------------------------------------------------------------
	// the BroadcastReceiver class for listening to intents from SetRingtoneService
	// ----------------------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		public SetRingtoneReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};

	// ----------------------------------------------------------------------
	// the BroadcastReceiver class for listening to intents from Audio26568_PlaylistManager
	// ----------------------------------------------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies the playlist manager's results to this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because afterwards isSameAs
				// would compare against the new object. A service with no playlist counts as
				// playing this one.
				boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static slot; the current shuffle
				// and repeat preferences override whatever modes it carried.
				Playlist lastPlaylist = Audio26568_PlaylistManager.getPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after a load writes the playlist back to its file with the
					// current modes.
					savePlaylist();
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerState();
					
					// A paused player on this playlist gets the flashing time, as in the
					// STATE_CHANGED handler.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						stopTitleBlink();
					}
					
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so one is built from the resources; the result arrives
				// as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as PLAYLIST_LOADED but without saving here, since the expand
				// request asked the manager to save after expanding; the spinner stops whether or
				// not a playlist arrived.
				boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) ? true : false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist lastPlaylist = Audio26568_PlaylistManager.getPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (wasPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshProgress();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion failure changes the UI, by stopping the spinner; load and save
				// failures leave the screen as it is. valueOf throws if the status does not name a
				// PlaylistStatus constant.
				String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					switch (PlaylistStatus.valueOf(statusString)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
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

	/**
	 * Asks the manager service to rebuild the playlist from the track resource arrays. The manager
	 * first gets an empty playlist carrying the path, modes and id, then the resource ids, the
	 * file to save to and SAVE_AFTER_EXPANDING. Completion comes back as PLAYLIST_EXPANDED or
	 * ERROR, and the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26568_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio26568/playlist_254216_214224_26568";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio26568_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26568_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26568_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26568_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26568_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26568_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Shows the current playlist: attaches a PlaylistAdapter the first time and swaps the playlist
	 * in later, starts a cache scan and scrolls to the saved row. Then, if both playlist and
	 * service exist, it carries out a pending autoplay request. Returning early while the service
	 * is missing leaves the request for onServiceConnected.
	 */
	private void refreshList() {
		
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26568));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();
		
		// set scroll position to user's saved preference
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Row index saved by savePosition in the activity-private preferences; 0 when none was
			// saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||: play when the service is stopped, or paused on another
			// playlist. When it is paused on this playlist the request is dropped without playing.
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (startPlaybackPending) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrack(0);
			}
		}
		else {
			// Nothing pending; startPlaybackPending stays as it is.
			return;
		}
		startPlaybackPending = false;
	}


	@Override
	public final void onTrackClicked(int position) {
		// Negative positions are ignored; any other row tap plays that row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String prefix = getEventPrefix();
		String activityName = getString(R.string.Audio26568_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio26568");
	}

	/**
	 * Starts playback of one track. The local playlist's current index is set first, the adapter
	 * confirms the row exists, and the service receives this playlist with start position 0 and
	 * auto-resume off before the play intent carries the index. If the connection was lost the
	 * service is rebound, otherwise the player UI is refreshed at once. Nothing is sent while
	 * audioService is null.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (adapter == null ? null : adapter.getItem(position));
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing titleView makes refreshPlayerState take the new track's text from the
			// service.
			titleView = null;
			if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
		}
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from getPreferences,
	 * which holds the scroll row and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode to the service, the playlist, the icon and the preferences, in that
	 * order, and shows text as a toast when it is not empty. commit writes synchronously before
	 * the method returns.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences sprefs = getPrefs();
		if (sprefs != null) {
			SharedPreferences.Editor editor = sprefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}
	
	/**
	 * Applies a shuffle mode. SHUFFLE reshuffles the local playlist, and the service's playlist
	 * too unless hasSameOrder reports it already has the local order, keeping both in step.
	 * SEQUENTIAL sets the mode field without calling shuffle. The icon and the PLAYLIST_MODE
	 * preference follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = (audioService == null ? null : audioService.getPlaylist());
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences sprefs = getPrefs();
		if (sprefs != null) {
			SharedPreferences.Editor editor = sprefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}

	}
	
	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws for a stored name that is not a
	 * constant. The playlist, service and OFF fallbacks are used only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sprefs = getPrefs();
		if (sprefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sprefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sprefs = getPrefs();
		if (sprefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sprefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first completely visible row (0 when there is none), plus the playlist's playback
	 * state name and current index, in the activity-private preferences; refreshList reads
	 * listIndex back.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * Builds the options menu. Share becomes an always-shown action with its icon when enabled;
	 * the refresh item is kept when needRefresh is set, and a spinner requested earlier is started
	 * now that the item exists.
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
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the radio items matching the stored modes; a repeat mode other than ALL_TRACKS or
	 * ONE_TRACK marks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if (shuffleSubmenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleOptionItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleOptionItem != null) {
					shuffleOptionItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubmenu = repeatItem.getSubMenu();
			if (repeatSubmenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatOptionId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatOptionId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatOptionId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem repeatOptionItem = repeatSubmenu.findItem(repeatOptionId);
				if (repeatOptionItem != null) {
					repeatOptionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Event Handling for Individual menu item selected Identify single menu item by it's id
	 * */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Shuffle items fall through to super, and so do the repeat items when there is no
		// playlist.
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			// mode management
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
			case R.id.refresh:
				// Refresh saves the scroll row, rebuilds the playlist through the manager and
				// records the event twice, once with this activity's label and once without.
				savePosition();
                expandPlaylist();
                getEventPrefix();
				String activityName = getString(R.string.Audio26568_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio26568");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text, plus the uri for a remote
				// item, when the service has a track; otherwise from the local playlist's current
				// item; otherwise from a generic label. Example: text "Track 1" on a remote item
				// gives the listening_to string for "Track 1", a space, then its uri.
				String trackInfo = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (trackInfo.length() > 0) {
								trackInfo += " ";
							}
							trackInfo += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = formatListeningTo(playlist.getCurrentItem());
				}
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);

	}
	
	/**
	 * True when both exist and the service holds a playlist that isSameAs this one; it gates
	 * broadcast handling, seeking and the previous and next buttons.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) ? true : false;
	}
	
	/**
	 * Builds a track's context menu. The items added here use the track position as item id and a
	 * group id naming the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), with
	 * cache groups added by PlaylistAdapter; onContextItemSelected dispatches on the group.
	 * Invalid positions get no items.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		Playlist playlist = this.playlist;
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone needs both the flag and a phone radio.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		// Cache items depend on the track's cache state and on whether it is the current track of
		// the running playlist.
		PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

	}
	
	/**
	 * Dispatches context items by group id, with the track position in the item id. Handled groups
	 * return true even when their feature flag is off; unknown groups and id -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// For sound types, if settings may already be written the flow goes straight to the
			// storage permission; otherwise the user is sent to the write-settings screen first,
			// and onActivityResult resumes the flow.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, id);
					}
					else {
						requestSettingsPermission(1, id);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, id);
					}
					else {
						requestSettingsPermission(2, id);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, id);
					}
					else {
						requestSettingsPermission(3, id);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					AudioItem trackItem = null;
					if (playlist != null) {
						trackItem = playlist.getItem(id);
						if (trackItem != null) {
							String trackInfo = formatListeningTo(trackItem);
							if (trackInfo.length() == 0) {
								trackInfo = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex));
							}
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							startActivity(shareIntent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Track info: the item is remembered and the progress dialog shown; onPrepareDialog
			// starts the actual fetch.
			case 6: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrackItem = trackItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			}
			case 14: {
				playTrack(id);
				getEventPrefix();
				String activityName = getString(R.string.Audio26568_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26568");
				break;
			}
			case 15: {
				playTrack(id);
				getEventPrefix();
				String categoryName = getString(R.string.Audio26568_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26568");
				break;
			}
			// Restart from the beginning: for the playing track, seek to 0 and zero its cached
			// progress; for another track, zero its cached progress only. The rows are redrawn
			// when progress changed.
			case 18: {
                boolean cacheUpdated = false;
                if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (audioCacheService != null)
                        	audioCacheService.setProgress(playlist.getUri(id), 0);
                        cacheUpdated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(id), 0);
                        cacheUpdated = true;
					}
                    if (cacheUpdated) {
                        RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
				break;
			}
			// Pause and stop act only when the chosen row is the current track of the running
			// playlist.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (isCurrentTrack) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}
			// Download then play: the cache service receives a PendingIntent that later plays this
			// track through AudioService, carrying the playlist id, manager prefix, title and a
			// second PendingIntent that reloads the playlist file. Live streams and
			// non-downloadable items are ignored. Without a bound cache service the same request
			// goes out as a DOWNLOAD intent.
			case 11: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null && trackItem.isDownloadable()) {
						if (!trackItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code. PendingIntents that
							// differ only in extras are otherwise treated as the same one, and
							// without FLAG_UPDATE_CURRENT the first one's extras would be reused for a later
							// track.
							int requestCode = RequestCodes.next();
							Playlist playlist = this.playlist;
							String trackTitle = trackItem.title;
							Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26568_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio26568_PlaylistManager.createLoadIntent(this, "Audio26568_playlist.json");
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
                                    audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                                }
								else {
									Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventPrefix();
								String categoryName = getString(R.string.Audio26568_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio26568");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Download only, with autoplay off.
			case 12: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null && trackItem.isDownloadable()) {
						if (!trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false);
                            }
							else {
								Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			// Cancelling needs the bound service; there is no intent fallback.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null)
						audioCacheService.cancelDownload(trackItem.uri);
				}
				break;
			}
			// Deletes the cached file directly, or through a DELETE intent when the service is not
			// bound.
			case 19: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
						else {
							Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Continues a sound assignment once settings may be written; requestCode doubles as the sound
	 * type. Type and track are recorded first so the permission callback can finish the job.
	 * Without storage permission it asks the system, after a rationale dialog when Android wants
	 * one; with permission it calls setAsSound right away and clears the pending values.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the recorded code, so onRequestPermissionsResult
										// maps the answer to the same sound type.
										ActivityCompat.requestPermissions(Audio26568.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										return;
									default:
										break;
								}
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button argument; dismissing
	 * by back or an outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Maps request codes 1 to 3 back to sound types and calls setAsSound with the remembered track
	 * when the first result is a grant. An empty result array counts as refusal. The pending
	 * values are cleared afterwards in all cases.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;

	}

	/**
	 * First step when settings may not be written: after confirmation it opens the system screen
	 * for this package's write-settings permission, and the answer comes back through
	 * onActivityResult with RINGTONE_REQUEST_CODE.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								startActivityForResult(intent, RINGTONE_REQUEST_CODE);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								return;
							default:
								break;
						}
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	/**
	 * Before Build.VERSION_CODES.M there is no runtime check for writing system settings, so the
	 * result stays true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Called when a loader finishes. The loader and pending item are cleared at once, and the UI
	 * work is posted to the main thread: dismiss the progress dialog, fill the dialog fields,
	 * reset the scroll and show the info dialog. The analytics label records whether the item's
	 * uri differs from the last failed one.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PROGRESS_DIALOG);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					if (isNewTrackHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True for a non-null uri other than lastBadHtml, which means a metadata fetch should be
	 * tried.
	 */
	private boolean isNewTrackHtml(String html) {
		return html != null && !html.equals(lastBadHtml) ? true : false;
	}

	/**
	 * Creates the managed dialogs. Cancelling the progress dialog cancels the running loader and
	 * discards the dialog. The info dialog inflates a new trackInfoView for onPrepareDialog to
	 * fill, and its OK and cancel both clear showingTrackInfo so it is not reopened after a
	 * restart.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();						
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
		// Refills the info dialog from the saved strings. Each of the five sections (artist,
		// album, year, stream status, description) is shown only when its text is non-empty. The
		// description's scroll offset is posted so it applies after the text has been laid out.
		if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
				TextView trackTitleTextView;
				View heading;
				View line;
				TextView label;
				
				// A missing title shows the track_has_no_title text.
				trackTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackTitleTextView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						trackTitleTextView.setText(trackTitle);
					}
					else {
						trackTitleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
					
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				label = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null) {
						label.setText(trackArtist);
						label.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				label = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null) {
						label.setText(trackAlbum);
						label.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				label = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null) {
						label.setText(trackYear);
						label.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null) {
						label.setText(trackShoutcast);
						label.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				label = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (label != null) {
						label.setText(trackDescription);
						label.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (label != null)
						label.setVisibility(View.GONE);
				}
			}
		}
		else if (id == PROGRESS_DIALOG) {
			// Starts the info fetch for pendingTrackItem. Non-live items are read from assets or
			// remotely, with results reported through Audio26568TrackInfoCallback. Live streams
			// get a metadata fetch unless their uri failed last time, in which case the dialog
			// opens with empty metadata.
			final AudioItem pendingTrackItem = this.pendingTrackItem;
			if (pendingTrackItem != null) {
				if (!pendingTrackItem.type.isLiveStream()) {
					this.pendingTrackItem = pendingTrackItem;
					MetadataCallback listener = new Audio26568TrackInfoCallback(this, pendingTrackItem);
					if (pendingTrackItem.isAsset()) {
						AssetInfoTask audioInfoTask = new AssetInfoTask(listener);
						trackInfoLoader = audioInfoTask;
						try {
							// Asset paths are relative to the playlist folder: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the uri
							// alone.
							String path = pendingTrackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							audioInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(PROGRESS_DIALOG);
										Toast.makeText(Audio26568.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask infoTask = new RemoteInfoTask(listener);
						trackInfoLoader = infoTask;
						infoTask.execute(new String[] { pendingTrackItem.uri });
					}
				}
				else {
					if (isNewTrackHtml(pendingTrackItem.uri)) {
						this.pendingTrackItem = pendingTrackItem;
						// onError records this uri as the last failed one, so the next request for
						// it skips the fetch.
						TrackInfoLoader.ResultListener listener = new TrackInfoLoader.ResultListener() {
							public final void onResult(ShoutcastMetadata metadata) {
								showTrackInfo(pendingTrackItem, metadata);
							}

							public final void onError(String errorMessage, int errorCode) {
								trackInfoLoader = null;
								lastBadHtml = pendingTrackItem != null ? pendingTrackItem.uri : null;
								removeDialog(PROGRESS_DIALOG);
								Analytics.trackEvent("Audio", "Show Track Info", "Error loading invalid 7.html");
							}

						};
						MetadataFetchTask infoTask = new MetadataFetchTask(listener);
						trackInfoLoader = infoTask;
						infoTask.execute(new String[] { pendingTrackItem.uri });

					} else {
						showTrackInfo(pendingTrackItem, ShoutcastMetadata.empty());
					}
				}
			} else {
				// No pending item: the dialog is closed with an error toast on the main thread.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(PROGRESS_DIALOG);
							Toast.makeText(Audio26568.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed and a request is
		// remembered, the flow moves on to the storage permission; otherwise the request is
		// forgotten.
		if (requestCode == RINGTONE_REQUEST_CODE) {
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

	/**
	 * False only when the telephony manager reports PHONE_TYPE_NONE; if the manager is unavailable
	 * the device counts as having a phone.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		return result;
	}

	/**
	 * Hands a track to SetRingtoneService with its playlist folder and RingtoneManager type, after
	 * checks in this order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a phone radio for ringtones. Each failed check shows its own toast.
	 */
	private void setAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem trackItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (trackItem != null) {
					if (!trackItem.type.isLiveStream()) {
						if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Label used in the toast messages; a type other than the three RingtoneManager types throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = null;
		switch (soundType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * Builds share text as "title (artist, album, year)", leaving out empty parts, and the
	 * brackets when all three are empty, then appends a space and the uri for remote items.
	 * Example: title "Psalm 23", empty artist and year, album "Psalms" gives "Psalm 23 (Psalms)".
	 * Without a title the uri alone is used, and the result is wrapped in the listening_to string
	 * even when empty.
	 */
	private String formatListeningTo(AudioItem trackItem) {
		String trackInfo = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasArtist = trackItem.artist != null && trackItem.artist.length() > 0 ? true : false;
				boolean hasAlbum = trackItem.album != null && trackItem.album.length() > 0 ? true : false;
				boolean hasYear = trackItem.year != null && trackItem.year.length() > 0 ? true : false;
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackItem.artist;
						if (hasAlbum) {
							trackTitle += ", " + trackItem.album;
						}
						if (hasYear) {
							trackTitle += ", " + trackItem.year;
						}
					} else if (hasAlbum) {
						trackTitle += trackItem.album;
						if (hasYear) {
							trackTitle += ", " + trackItem.year;
						}
					} else if (hasYear) {
						trackTitle += trackItem.year;
					}
					trackTitle += ")";
				}
				if (trackItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += trackItem.uri;
				}
				trackInfo = trackTitle;
			} else {
				String urlString = trackItem.uri;
				if (urlString != null && urlString.length() > 0) {
					trackInfo = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * Transport bar clicks. Play hands the playlist to the service and plays its current index, or
	 * 0 without a playlist. Previous and next go through the service when it is playing this
	 * playlist; otherwise they only move the local playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				String categoryName = getString(R.string.Audio26568_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26568");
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
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes with a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			switch (getRepeatMode()) {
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
	 * Shows the refresh spinner by expanding the refresh item's action view, or defers it through
	 * startProgressWhenReady until onCreateOptionsMenu finds the item.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;	
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and drops any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and play/pause buttons from the service; the seek bar is
	 * looked up afresh, and nothing happens without one. When the service plays this playlist, the
	 * bar's max is the duration, a position or duration of -1 shows 0:00, the progress updater is
	 * scheduled while playing, and user drags seek the service. Otherwise the bar is disabled and
	 * the title reads no_track.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);						
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when the title view has not been
					// found yet or the status is empty or no_track, so an error message set
					// earlier stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself each second while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
						// Programmatic setProgress calls from the updater also reach this callback
						// with fromUser false and are skipped; a drag seeks only when this
						// playlist is playing.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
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
				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter<?> adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
		}
	}


	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.action.LOAD", null, this, Audio26568_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26568_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	
	/**
	 * The manager reads the playlist from its static slot, so the slot is set before the service
	 * is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26568.PlaylistManager.action.SAVE", null, this, Audio26568_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26568_playlist.json");
		Audio26568_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * enabled counts as playing only if this playlist is the service's; then pause shows and play
	 * hides, otherwise the reverse.
	 */
	private void updatePlayButtons(boolean enabled) {

		boolean playing = enabled && isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
		
	}

	/**
	 * SHUFFLE keeps the current drawable and colors it as active; other modes reset the shuffle
	 * drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK shows the repeat-one drawable in the active color, ALL_TRACKS the plain repeat
	 * drawable in the active color, and OFF the plain drawable with the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
				
		}
	}
	
	/**
	 * Connection to AudioService, whose binder's serviceRef yields the service. On connect it
	 * redraws the player, then reconciles playlists: an empty service receives this playlist, a
	 * service holding the same playlist has its copy adopted here and in the adapter, and a
	 * different playlist in the service is left as it is. Pending autoplay or start requests run
	 * next, and the mode icons are drawn last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerState();
			
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				stopTitleBlink();
			}
			
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(svcPlaylist)) {
					// adopt the service's copy of the playlist
					playlist = svcPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// Same rule as refreshList: play when stopped, or paused on another playlist; the
				// request is cleared either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());

		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Nothing starts while the cache service is unbound; cacheConnection calls this again on
		// connect, and refreshList after each playlist change.
		if (audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Connection to AudioCacheService: on connect it selects "audio_cache.dat", calls loadForMerge
	 * with this activity's cache file, then starts a cache scan now that the service exists.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio26568_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			metadataTask = null;
		}
	};

	/**
	 * Ticks while started by stopTitleBlink, flipping the current-time view: starting from false,
	 * the first tick hides it and the next shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkState = !titleBlinkState;
			}
		}
	});
	
	/**
	 * Updates the seek bar and time from the service position and reposts itself after 1000 ms
	 * while the service is playing, so it ends by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	// -----------------------------
	// private helper methods
	// -----------------------------

	private TextView currentTimeView;
	/**
	 * Views cached on first lookup; onStop clears titleView and seekBar so they are looked up
	 * again.
	 */
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;

	private void showToast(String text) {
		// Empty or null text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	// update the time
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// update the time
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	// update the title
	private void setTrackTitle(String title) {
		// statusText is set even when the view is missing, so the text is still saved and
		// restored.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Stops the blink timer and leaves the current time visible; does nothing until
	 * currentTimeView has been looked up.
	 */
	private void startTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True when the cache service is bound and the file at the path it gives for this name exists.
	 */
	private boolean isCacheFileReady(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Fills the info dialog strings. With metadata, two line breaks and the song title follow the
	 * item title, and the stream-status text lists online state, current and unique listeners,
	 * peak, max and bitrate on separate lines; without it the title is the item title and the
	 * status is empty. Artist, album and year are reset to empty so their sections stay hidden,
	 * and the description comes from the item.
	 */
	private void applyTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String nl = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackTitle = item.title + nl + nl + metadata.getSongTitle();
			}
			else {
				trackTitle = item.title;
			}
			trackShoutcast = (getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline))
					+ nl
					+ (getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
					+ nl
					+ (getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					+ nl
					+ (getString(R.string.metadata_max_listeners, metadata.maxListeners))
					+ nl
					+ (getString(R.string.metadata_bitrate, metadata.bitrate));
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}
		
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;

	}
	
	/**
	 * Zeroes the seek bar and current time without touching the total.
	 */
	private void resetProgressDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Starts the blink timer, which makes the current time flash.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping it on the track it is playing. Callers set
	 * the playlist field to newPlaylist first. If the service's playlist does not match that field
	 * it must be the same list as newPlaylist, or the method returns without touching the service;
	 * the current index is then carried over or found again. The service's playback state is
	 * copied in either case.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null)
			return;
		
		AudioItem item;
		Playlist svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			Playlist.prepare();
			if (!svcPlaylist.matches(playlist)) {
				if (!svcPlaylist.isSameAs(newPlaylist)) {
					return;
				}
				int index = svcPlaylist.getCurrentIndex();
				// Example: the service's index is 3 but no longer points at its current item; that
				// item is looked up in newPlaylist, say at 5, and 5 becomes current. If it is not
				// found, -1 fails isValidIndex and the index is left unchanged.
				if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
					item = audioService.getCurrentItem();
					if (item != null) {
						index = newPlaylist.indexOf(item);
						if (index == -1) {
							index = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;

	}

	/**
	 * Background pass that brings cache entries in line with files on disk and with playback. For
	 * each track with a cache entry it clears the cached flag when the file is gone, turns
	 * DOWNLOADED into cached or NONE, queues downloads when auto-download is on and moves leftover
	 * PLAYING or STREAMING states to STOPPED. It returns whether anything changed, so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Set before execute; the task reads this activity's playlist and services from the
		 * background thread.
		 */
		Audio26568 activity;
		
		@Override 
		protected final Boolean doInBackground(Void... params) {
			boolean cacheChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean currentFile;
				boolean checkFiles = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// AudioItem.empty() is used as the current item when another playlist is
					// playing.
					AudioItem trackItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < itemCount; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean currentTrack = item.isSameAs(trackItem);
						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// With file checks off, currentFile is false, so cached entries are
							// marked as not in cache.
							if (cacheItem.cached) {
								currentFile = checkFiles && activity.isCacheFileReady(cacheItem.fileName);
								if (!currentFile) {
									activity.audioCacheService.setInCache(uri, false);
									cacheChanged = true;
								}	
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								currentFile = checkFiles && activity.isCacheFileReady(cacheItem.fileName);
								if (!currentFile) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								else {
									activity.audioCacheService.setInCache(uri, true);
								}
								cacheChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri, false);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A playing state on a track that is not the service's current one
								// becomes STOPPED.
								if (!playingThisPlaylist || !currentTrack) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
						}
						// The current track's state comes from the service: STREAMING or PLAYING
						// while playing, PAUSED when paused.
						if (playingThisPlaylist && currentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								cacheChanged = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else {
					// Without the playback service only the file checks run.
					int itemCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < itemCount; trackIndex++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.audioCacheService.hasEntry(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								currentFile = checkFiles && activity.isCacheFileReady(cacheItem.fileName);
								if (!currentFile) {
									activity.audioCacheService.setInCache(uri, false);
									cacheChanged = true;
								}	
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								currentFile = checkFiles && activity.isCacheFileReady(cacheItem.fileName);
								if (!currentFile) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								else {
									activity.audioCacheService.setInCache(uri, true);
								}
								cacheChanged = true;
							}
						}
					}

				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
            }
		
			return new Boolean(cacheChanged);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Boolean cacheChanged) {
			if (!isCancelled() && cacheChanged.booleanValue()) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter<?> adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}

}
