/*
 * Presents a playlist of audio tracks in a RecyclerView with play, pause, seek, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService. The playlist either
 * comes straight from resource arrays or, when Playlist.isExpandable says so, is loaded, expanded
 * and saved by Audio113938_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart starts and binds AudioCacheService, binds AudioService and
 * registers three receivers; onStop unbinds both services and unregisters the receivers, first
 * asking for an expandable playlist to be saved. The playlist field is shared by the service
 * connection, the receivers and PlaylistCacheTask, and may be swapped for the service's or the
 * manager's instance. A per-track context menu uses group ids to select ringtone, share, cache,
 * playback and track-info actions, the last shown through dialogs 2 and 3.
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

public class Audio113938 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
		ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isHelperEnabled asks it whether the helper is on
	 * for this activity under the key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * Index passed to TrackLabels.getLabel to build the fallback share text.
	 */
	int currentTrackIndex = -1;

	/**
	 * Ringtone request held while the permission dialogs and the write-settings screen are up: the
	 * type is 1, 2 or 3 for ringtone, notification or alarm sound, and it doubles as the
	 * runtime-permission request code. Both fields go back to -1 once the request is served,
	 * refused or cancelled.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist position of the track to set; onActivityResult resumes the request only when both
	 * this and pendingRequestType differ from -1.
	 */
	private int pendingRequestTrack = -1;

	/**
	 * Replaced from PodcastPreferences.getDefaultPlayMode on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Active tint for the transport controls, texts and the "on" shuffle and repeat indicators;
	 * applyThemeColors overwrites this starting value in onCreate.
	 */
	private int primaryColor = -536870913;
	/**
	 * Inactive tint for the shuffle and repeat indicators; applyThemeColors sets it to
	 * primaryColor and then to the theme's inactive variant when the toolbar theme resolves.
	 */
	private int secondaryColor = -536870913;
	/**
	 * Background of the music controls strip, taken from applyColors only when its primary color
	 * is not -1.
	 */
	private int controlsBackgroundColor;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set once bindService has been called but before the connection may have arrived, so onStart
	 * does not bind a second time; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * Obtained from the binder in onServiceConnected and cleared in onDestroy, so every caller
	 * checks it for null first.
	 */
	private AudioService audioService;

	/**
	 * Set by the cache connection callbacks; callers test the service reference itself, not this
	 * flag, before using the cache service.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
	 * a null field means that receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Built during construction on the main thread, so runnables posted to it update dialogs and
	 * views on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * At most one scan runs: startPlaylistCacheTask cancels the old one before starting another,
	 * and onStop cancels it.
	 */
	private PlaylistCacheTask cacheUpdateTask;

	/**
	 * Display rotation read in onCreate; stays -1 when no display is returned.
	 */
	private int rotation = -1;

	//
	// TRACK INFO / METADATA
	//

	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be visible; saved across recreation and cleared by its OK
	 * button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * Track whose info is being fetched for dialog 3; saved as a parcelable so a recreated
	 * activity knows a fetch was under way, and cleared when the result is shown or the fetch is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	private TrackInfoLoader infoLoader;

	/**
	 * Texts shown by onPrepareDialog for dialog 2, filled by fillTrackInfo and saved in the
	 * instance state so a recreated dialog shows the same content; trackInfoScrollY is the
	 * description scroll offset restored after layout.
	 */
	String trackTitleText;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * URL that isNewTrackInfo treats as already known; saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;


	// playlist management
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshAdapter or service connection that sees both a playlist and a
	 * service starts track 0 and clears the flag.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; whichever of
	 * refreshAdapter or onServiceConnected first has both playlist and service consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// context menu options
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide which items onCreateTrackContextMenu adds, and onContextItemSelected
	 * checks them again before acting; as initialised here only the share items are on.
	 */
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Current playlist; onServiceConnected may replace it with the service's instance and
	 * PlaylistManagerReceiver with the manager's, so code reads this field afresh rather than
	 * keeping an earlier instance.
	 */
	private Playlist playlist;

	// player ui
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle; saved in the instance state and compared with the "no
	 * track" string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Visibility the blink callback applies next; each tick applies it and flips it, so the
	 * current time alternates between visible and invisible.
	 */
	private boolean blinkState = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Refresh menu item whose action view shows progress; null before the menu exists or when the
	 * refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh start requested before the menu existed, so onCreateOptionsMenu can show
	 * the progress then; saved across recreation.
	 */
	private boolean startProgressOnReady;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared helper whether it is enabled for this activity, under the key "none".
		return Audio113938.helper.isEnabled(this, "none");
	}

	@Override
    public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio113938_activity_title);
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
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the control strip, wires the buttons to onClick, restores saved state, and then
	 * either asks the manager for the playlist or builds it from resources. When the manager is
	 * already busy no new request is sent, and the result arrives later through
	 * PlaylistManagerReceiver.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio113938_activity_title);

		// The stub may be absent from the layout; when present it is inflated with the controls
		// layout, and hidden if inflation yields nothing.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// get controls

		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		// Every control is optional in the layout; all of them share onClick, which dispatches on
		// the view id.
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}


		// use a linear layout manager
        this.recyclerView = findViewById(R.id.recycler);
        // R.id.recycler must exist in the layout, since the view is used here with no null check;
        // a fixed size means adapter changes do not re-measure the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

		boolean restoringTrackInfo;

		// restore data from previous instance, if any

		if (savedInstanceState != null) {
			// Restores the track-info, title and menu state that onSaveInstanceState wrote under
			// the same keys.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info fetch was under way, which counts as restoring
			// track info when the load age is chosen below.
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}

			this.trackTitleText = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle stores the text back into statusText, so the view and the field agree.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent newIntent = getIntent();
		if (newIntent != null) {
			// -1 when the extra is absent; the value is consumed later, once both the playlist and
			// the service exist.
			this.autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
			newIntent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;

		// With the manager idle, an expandable playlist is requested from it asynchronously, and
		// any other playlist is built here synchronously from the four resource arrays and shown
		// at once.
		if (!Audio113938_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio113938_track_types,
					R.array.Audio113938_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Passes a maximum age of 86400000 ms, one day, on a plain start, and 0 when track
				// info is shown, restored or being fetched.
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Uses the same path, id and stored modes as the builder in expandPlaylist, but
				// fills the tracks here directly from the resource arrays.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio113938/playlist_254216_214224_113938";
				Playlist.PlaylistExpander filledBuilder = builder.addTracks(this, R.array.Audio113938_track_files,
						R.array.Audio113938_track_titles, R.array.Audio113938_track_descriptions,
						R.array.Audio113938_track_types);
				filledBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				filledBuilder.shuffleMode = getShuffleMode();
				filledBuilder.repeatMode = getRepeatMode();
				filledBuilder.id = getClass().getName();
				this.playlist = filledBuilder.build();
				refreshAdapter();
			}
		} else {
			// a playlist load or expansion is already in progress
			if (savedInstanceState == null) {
				// On a fresh start the flags are computed here; after recreation they were already
				// read from the bundle.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio113938_track_types, R.array.Audio113938_track_files);
			}

			// Refresh progress is shown only for an expansion; a plain load in progress shows
			// none.
			if (Audio113938_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the active color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected final void applyColors(final int colorPrimary, final int colorAccent) {
		// A primary color of -1 leaves the controls background unchanged; the accent, including
		// -1, is passed on to applyThemeColors.
		if (colorPrimary != -1) {
			this.controlsBackgroundColor = colorPrimary;
			final LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		applyThemeColors(colorAccent);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs on every start, including after onStop, so each bind and receiver registration here is
	 * paired with its release in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		// Read again on each start so a changed preference takes effect.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Both flags must be clear; a bind still in flight from playTrack or an earlier start is
		// not repeated.
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			// Player type 0 is the same value onClick and the cache download action send with
			// their play intents.
			i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(i, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			// Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
			// process reach these receivers.
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
				"com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Shows the default idle state until the audio service connects and onServiceConnected
		// refreshes again.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist the manager's last status picks the next step: EXPANDED
		// expands again, SAVED reloads the saved file with the one-day maximum age, and any other
		// status leaves the playlist as it is.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio113938_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved here, before the activity can be stopped or killed, so refreshAdapter can scroll
		// back to the same row.
		saveListPosition();

		// Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		this.retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Releases what onStart acquired, after asking for an expandable playlist to be saved.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The cache service keeps running because onStart also started it; only the binding ends
		// here.
		unbindService(cacheServiceConnection);
		this.cacheServiceBound = false;
		// A save is requested unless the manager reports a save or an expansion already in
		// progress.
		if (this.playlistExpandable && !Audio113938_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) also stops the background scan, whose loop checks isCancelled before each
		// track.
		if (this.cacheUpdateTask != null) {
			this.cacheUpdateTask.cancel(true);
			this.cacheUpdateTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			// Unbinds when bound or still binding, then clears bindRequested so onStart binds again.
			unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Clearing trackTitleView makes the next refreshPlayerUi rewrite the now-playing title;
		// both views are looked up again on next use.
		this.trackTitleView = null;
		this.seekBar = null;

		// Collapses the progress view and forgets any pending start request.
		stopRefreshing();
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch and drops the pending item before the activity goes away.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;

		// Stops the blink callback so it no longer changes the time view's visibility.
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes every key onCreate reads back; null values are stored as null and come back as
		// null.
		super.onSaveInstanceState(outState);

		// Stored only while a fetch is pending; a missing key restores as null.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the dialog's ScrollView only while dialog 2 is shown;
		// otherwise the key is left out and onCreate restores 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitleText);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to load the playlist JSON file, passing maxAge in milliseconds; the answer
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.action.LOAD", null, this, Audio113938_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113938_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot rather than the
	 * intent, and is placed there before the save request starts; the manager answers with
	 * PLAYLIST_SAVED or an ERROR status.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.action.SAVE", null, this, Audio113938_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113938_playlist.json");
		Audio113938_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
	 * then shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113938_PlaylistManager.class);

		// The manager fills this empty builder playlist from the resource arrays below. It carries
		// the same id as the built-in playlist, so isSameAs still matches after a refresh.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio113938/playlist_254216_214224_113938";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio113938_PlaylistManager.setCurrentPlaylist(builder.build());

		// The manager receives resource ids rather than contents and reads the four arrays itself.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113938_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113938_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113938_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113938_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113938_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// If the menu is not built yet, startRefreshing keeps the request for onCreateOptionsMenu.
		startRefreshing();
	}

	/**
	 * Shows the current playlist, reusing the adapter after the first call, restarts the cache
	 * scan, scrolls to the saved row, and then starts a requested auto-play once the service is
	 * bound.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as click, menu and context-menu
		// listener; later calls only swap its playlist.
		if (this.recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
					R.layout.audio_list_row_audio113938);
			this.recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		startPlaylistCacheTask();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Row stored by saveListPosition, or 0 when none was stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a playlist or a bound service, an auto-play request stays pending for
		// onServiceConnected.
		if (this.playlist == null || this.audioService == null) {
			return;
		}

		// Plays only when the service is stopped, or paused on a different playlist; a pause on
		// this playlist is left alone. For example, autoPlayTrack 3 with the service paused on
		// this playlist plays nothing but still resets autoPlayTrack to -1.
		if (this.autoPlayTrack >= 0) {
			boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				playTrack(this.autoPlayTrack);
			}
			this.autoPlayTrack = -1;
		} else if (this.pendingAutoPlay) {
			boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
			if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		} else {
			// With no request pending the method ends here.
			return;
		}

		this.pendingAutoPlay = false;
	}

	@Override
	public final void onTrackClicked(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
		// starts that track and logs a play event.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventPrefix();
		getString(R.string.Audio113938_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113938");
	}

	private void playTrack(final int position) {
		// The current index moves first, so even when the item or the service is missing the
		// selection still changes. The service then gets this playlist and plays from position 0
		// with auto-resume off.
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		// The item comes from the adapter, which holds the same playlist instance.
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}

		if (item == null || this.audioService == null) {
			return;
		}

		this.audioService.setPlaylist(this.playlist);
		this.audioService.startPosition = 0;
		this.audioService.setAutoResume(false);

		// The service names its own play action; TRACK_INDEX carries the requested position.
		final Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this,
			this.audioService.getClass());
		svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);

		startService(svcIntent);

		// Forces the next refreshPlayerUi to replace the title with the new now-playing text.
		this.trackTitleView = null;

		// If the service is not bound yet, the same intent binds it and onServiceConnected
		// refreshes the UI; otherwise the UI is refreshed now.
		if (!this.serviceBound) {
			this.bindRequested = true;
			bindService(svcIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}
	}

	/**
	 * Checks its preconditions in order, external storage mounted, a playlist, a valid index, not
	 * a live stream, and a phone radio for TYPE_RINGTONE, showing a toast and returning at the
	 * first that fails. Otherwise SetRingtoneService receives the item, the playlist folder and
	 * the type.
	 */
	private void setAsRingtone(int position, final int ringtoneType) {
		final String sdState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
			// getRingtoneTypeName throws for any type other than ringtone, notification or alarm,
			// so callers pass only those three.
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = null;
		if (this.playlist.isValidIndex(position)) {
			selectedItem = this.playlist.getItem(position);
		}

		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (selectedItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
			return;
		}

		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
		i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}

	/**
	 * Returns true when no TelephonyManager is available, otherwise whether the phone type differs
	 * from PHONE_TYPE_NONE; a device without a phone radio reports NONE and gets false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telMgr == null) {
			return true;
		} else {
			int phoneType = telMgr.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
	}

	/**
	 * Redraws the player strip from the service: a disabled, zeroed state when no service is bound
	 * or it plays another playlist, otherwise the seek range, position, times, title and play or
	 * pause button. Nothing changes if the layout has no seek bar.
	 */
	private void refreshPlayerUi() {
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingOwnPlaylist()) {
				// show default player state
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				// The idle state also refreshes every row, so no track in this list looks active.
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The seek range is the track duration, so seek-bar progress and service
					// positions share one unit.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when the view reference was cleared, no status
					// exists, or the status is the "no track" text, so an error or status message
					// stays visible.
					if (this.trackTitleView == null || this.statusText == null ||
						this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					int curPos = this.audioService.getCurrentPosition();
					// -1 marks an unknown position and shows as 0:00.
					if (curPos != -1) {
						this.seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// progressUpdater reposts itself every second while playing, so this single
					// post starts the updates.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// A new listener replaces the old one on each refresh. Only user drags seek, and
				// only while this playlist is playing; the time text follows the drag in either
				// case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && Audio113938.this.audioService != null) {
							if (isPlayingOwnPlaylist()) {
								Audio113938.this.audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		String typeName;

		// Maps a RingtoneManager type to its display name for toasts; any other value throws
		// IllegalArgumentException.
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Links the activity to the bound AudioService and reconciles the two playlists once
	 * connected.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			Audio113938.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			Audio113938.this.serviceBound = true;

			refreshPlayerUi();

			// A paused service on this playlist shows its time blinking, as the Paused broadcast
			// would.
			if (Audio113938.this.audioService != null && isPlayingOwnPlaylist() &&
					Audio113938.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkCurrentTime();
			}

			// If the service already holds a non-empty playlist that isSameAs this one, the
			// activity adopts that instance so both share one current index and order; if the
			// service has none or an empty one, it receives this playlist; a different non-empty
			// playlist is left playing.
			if (Audio113938.this.playlist != null && Audio113938.this.audioService != null) {
				// if the service already holds this playlist, take over its copy
				Playlist playlist = Audio113938.this.audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Audio113938.this.playlist.isSameAs(playlist)) {
						Audio113938.this.playlist = playlist;
						Audio113938.this.audioService.startPosition = 0;
						Audio113938.this.audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				} else {
					Audio113938.this.audioService.setPlaylist(Audio113938.this.playlist);
					Audio113938.this.audioService.startPosition = 0;
					Audio113938.this.audioService.setAutoResume(false);
				}

				// Same rule as refreshAdapter: the requested track plays only if the service is
				// stopped or paused on another playlist, and the request is consumed either way.
				if (Audio113938.this.autoPlayTrack >= 0) {
					if (Audio113938.this.audioService.isStopped() ||
							(Audio113938.this.audioService.isPaused() && !Audio113938.this.playlist.isSameAs(Audio113938.this.audioService.getPlaylist()))) {
						playTrack(Audio113938.this.autoPlayTrack);
					}
					Audio113938.this.autoPlayTrack = -1;
					Audio113938.this.pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					Audio113938.this.pendingAutoPlay = false;
				}
			}

			// Redraws the shuffle and repeat indicators from the stored modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only the flag is cleared; onStart tests it before binding again.
			Audio113938.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// Connects to the cache service that onStart both started and bound.
			Audio113938.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			Audio113938.this.cacheServiceBound = true;

			// Selects the shared cache file, then calls loadForMerge with this activity's own
			// cache file, before any scan reads entries.
			Audio113938.this.audioCacheService.selectCache("audio_cache.dat");
			Audio113938.this.audioCacheService.loadForMerge("Audio113938_cache.dat");
			// The scan can start only now, because startPlaylistCacheTask does nothing while
			// audioCacheService is null.
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			Audio113938.this.cacheServiceBound = false;
			Audio113938.this.infoLoader = null;
		}
	};

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, with the playlist's
	 * playback state name and current index, in this activity's private preferences; commit writes
	 * them before returning.
	 */
	private void saveListPosition() {
		if (this.layoutManager == null) {
			return;
		}

		int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", position);

				if (this.playlist != null) {
					ed.putString("playerState", this.playlist.playbackState.name());
					ed.putInt("currentTrack", this.playlist.getCurrentIndex());
				}

				ed.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			// Keeping this reference lets startRefreshing and stopRefreshing expand and collapse
			// its action view.
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (this.startProgressOnReady) {
				startRefreshing();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

		// Ticks the submenu item matching each stored mode: SEQUENTIAL ticks shuffle off and any
		// other shuffle mode ticks on; ONE_TRACK and ALL_TRACKS tick their own repeat items and
		// any other repeat mode ticks off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				int whichId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
					MenuItem shuffleOffItem = submenu.findItem(whichId);
				if (shuffleOffItem != null) {
					shuffleOffItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				int whichId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						whichId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						whichId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatOffItem = submenu.findItem(whichId);
				if (repeatOffItem != null) {
					repeatOffItem.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * True only when the service is bound, this activity has a playlist, and the service's
	 * playlist isSameAs it; most controls and broadcasts act only in this case.
	 */
	private boolean isPlayingOwnPlaylist() {
		return this.audioService != null && this.playlist != null &&
			this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Mode preferences live in a named file, separate from the getPreferences file that holds the
	 * list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to OFF when none is stored; valueOf never returns null, so
	 * the fallback to the playlist, the service or OFF applies only when the preferences object is
	 * null. A stored name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same rule as getRepeatMode, with SEQUENTIAL as the default and the shuffle mode as fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(name);
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator and stores the mode
	 * name; message becomes a toast only when non-empty, and the menu handlers pass null to stay
	 * silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// also shuffles the playlists when switching to shuffle mode
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's playlist is reshuffled each time SHUFFLE is chosen.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		// The service's playlist gets the same mode but is shuffled only when its order differs
		// from the activity's, so a playlist already in the activity's order is not shuffled a
		// second time.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null ||
				!servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Stays true only when the item was handled here; shuffle items, repeat items without a
		// playlist and unknown ids give false, which passes them to the superclass too.
		boolean result = true;
		final int id = item.getItemId();

		switch (id)
		{
		// Stop is sent as a service action; the service's state broadcast then updates the strip.
		case R.id.stop:
			if (this.audioService != null) {
				Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this,
					this.audioService.getClass());
				startService(svcIntent);
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;

		case R.id.refresh:
			// The list position is saved before the expanded playlist replaces the current one.
			saveListPosition();
			expandPlaylist();

			getEventPrefix();
			getString(R.string.Audio113938_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio113938");
			Analytics.trackEvent("Audio", "Refresh", null);
			break;

		case R.id.share:
			// With a service track, the text is the listening_to string with the now-playing text,
			// plus the URI after a space for remote items. Otherwise the playlist's current item
			// is formatted by buildShareText, and an empty result falls back to a track label.
			String shareText = "";

			if (this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 &&
					!nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem audioItem = this.audioService.getCurrentItem();

				if (audioItem != null && audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += audioItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				shareText = buildShareText(this.playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
					TrackLabels.getLabel(this, this.currentTrackIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;

		default:
			result = false;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		// Each item's id is the track index and its group id names the action
		// onContextItemSelected runs. Group 6 is added only for a non-null item, group 1 only with
		// a phone radio, and the cache items come from PlaylistAdapter.addCacheMenuItems, told
		// whether this row is the track now playing.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem selectedItem = this.playlist.getItem(index);

			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			PlaylistAdapter.addCacheMenuItems(menu, index, selectedItem, audioCacheService, audioService, isPlayingOwnPlaylist() && this.playlist.isCurrentIndex(index));

			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean rc = true;
		Intent intent = null;

		// Dispatches on the group id with the item id as track index; an id of -1 and unknown
		// groups go to the superclass.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		// the item id is the adapter position
		case 1:	// ringtone
			// Groups 1 to 3 first make sure the app may write system settings, then check storage
			// permission, and only then set the sound; each step may wait for a dialog or the
			// settings screen.
			if (this.ringtoneEnabled) {
				if (!canWriteSettings()) {
					handleWriteSettingsPermission(1, id);
				} else {
					handleStoragePermission(1, id);
				}
			}
			break;

		case 2:	// notification sound
			if (this.notificationSoundEnabled) {
				if (!canWriteSettings()) {
					handleWriteSettingsPermission(2, id);
				} else {
					handleStoragePermission(2, id);
				}
			}
			break;

		case 3:	// alarm sound
			if (this.alarmSoundEnabled) {
				if (!canWriteSettings()) {
					handleWriteSettingsPermission(3, id);
				} else {
					handleStoragePermission(3, id);
				}
			}
			break;

		case 4:	// share
			if (this.shareEnabled) {
				if (this.playlist != null) {
					// A found item gets text from buildShareText; a missing item or playlist shows
					// an error toast and starts nothing.
					AudioItem audioItem = this.playlist.getItem(id);
					if (audioItem != null) {
						String shareText = buildShareText(audioItem);

						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									TrackLabels.getLabel(this, this.currentTrackIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 6:	// track info
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.getItem(id);
				if (selectedItem != null) {
					// Showing dialog 3 makes onPrepareDialog start the fetch for pendingItem.
					selectedItem.type.isLiveStream();
					this.pendingItem = selectedItem;
					showDialog(3);
				}
			}
			break;

		// Only remote, non-live items are downloaded. The play request is wrapped in an immutable
		// PendingIntent carrying a second PendingIntent that reloads the saved playlist, so the
		// service can start the track after the download without this activity.
		case 11: // download to the cache and play when done
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next, so the
					// two never resolve to the same PendingIntent.
					int requestCode = RequestCodes.next();
					Playlist playlist = this.playlist;
					String title = audioItem.title;

					Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this,
						AudioService.class);
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

					if (playlist != null) {
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
					}

					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
						Audio113938_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
					}

					// lets the audio service reload the playlist
					Intent loadIntent = Audio113938_PlaylistManager.createLoadIntent(this, "Audio113938_playlist.json");
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

					if (playPendingIntent != null) {
						// The bound service is called directly; otherwise a DOWNLOAD action intent
						// starts it with the same autoplay request.
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent svcIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
							svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(svcIntent);
						}

						getEventPrefix();
						getString(R.string.Audio113938_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio113938");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:	// download to the cache
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
					// Downloads without autoplay, directly or through the DOWNLOAD action.
					if (this.audioCacheService != null) {
						this.audioCacheService.download(audioItem.uri, false);
					} else {
						Intent svcIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
						svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
						startService(svcIntent);
					}
				}
			}
			break;

		case 13:
			// Cancelling needs the bound cache service; without it nothing happens.
			if (this.playlist != null && this.audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					this.audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:	// play now
			playTrack(id);

			getEventPrefix();
			getString(R.string.Audio113938_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio113938");
			break;

		case 15:	// play now
			playTrack(id);

			getEventPrefix();
			getString(R.string.Audio113938_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio113938");
			break;

		case 16:	// pause the selected track if it is the current one
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			if (this.audioService != null && this.playlist != null) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (samePlaylist && this.playlist.isCurrentIndex(id)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);

					final Intent svcIntent = new Intent(this.audioService.getPauseAction(), null, this,
						this.audioService.getClass());
					startService(svcIntent);
				}
			}
			break;

		case 17:	// stop the selected track if it is the current one
			if (this.audioService != null && this.playlist != null) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (samePlaylist && this.playlist.isCurrentIndex(id)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);

					final Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
					startService(svcIntent);
				}
			}
			break;

		case 18:	// rewind to the beginning
			if (this.audioService != null && this.playlist != null) {
				// On the current track the service seeks to 0 and the cached progress is zeroed;
				// on any other track only the stored cache progress is zeroed, which needs the
				// cache service. Rows are refreshed only if something was reset.
				boolean started = false;

				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (samePlaylist && this.playlist.isCurrentIndex(id)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
					}
					started = true;
				} else {
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
						started = true;
					}
				}

				if (started) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:	// delete cached file
			// Deletes the cached file through the bound service, or through a DELETE action intent
			// when it is not bound.
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(id);
				if (audioItem != null) {
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						Intent svcIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
						startService(svcIntent);
					}
				}
			}
			break;

		default:
			rc = false;
			break;
		}

		if (rc) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

    private void handleStoragePermission(int type, int position) {
        // Records the request, then asks for storage permission when missing, through a rationale
        // dialog first if the system suggests one; the outcome arrives in
        // onRequestPermissionsResult with the type as request code. With the permission already
        // granted the sound is set at once and the pending request cleared.
        this.pendingRequestType = type;
        this.pendingRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation and request it
                String message = getString(R.string.file_save_permission_request);

				showPermissionRationale(message,
                    new DialogInterface.OnClickListener() {
						// OK requests the permission; Cancel, any other button or dismissing the
						// dialog drops the pending request.
						@Override public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio113938.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    Audio113938.this.pendingRequestType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								Audio113938.this.pendingRequestType = -1;
								Audio113938.this.pendingRequestTrack = -1;
								break;

							default:
								Audio113938.this.pendingRequestType = -1;
								Audio113938.this.pendingRequestTrack = -1;
								break;
							}
						}

					}, new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								Audio113938.this.pendingRequestType = -1;
								Audio113938.this.pendingRequestTrack = -1;
							}
						});
            } else {
                // request the permission; the request code is the ringtone type
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
        } else {
            // proceed with setting ringtone
			switch (type) {
			// Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
			case 1:	// ringtone
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:	// notification sound
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:	// alarm sound
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			this.pendingRequestType = -1;
			this.pendingRequestTrack = -1;
        }
    }

	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types from handleStoragePermission, and a grant
        // sets the sound for the stored track. An empty result array, as for an interrupted
        // request, counts as a denial; the pending request is cleared whatever the outcome.
        switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

            default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingRequestType = -1;
		this.pendingRequestTrack = -1;
    }

	private void handleWriteSettingsPermission(final int type, final int position) {
		// Explains why writing system settings is needed; OK opens the system screen for this
		// package with request code 50, and onActivityResult picks the request up again.
		this.pendingRequestType = type;
		this.pendingRequestTrack = position;

		String message = getString(R.string.write_settings_permission_request);

		showPermissionRationale(message,  new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + Audio113938.this.getPackageName()));
						Audio113938.this.startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						Audio113938.this.pendingRequestType = -1;
						Audio113938.this.pendingRequestTrack = -1;
						break;

					default:
						Audio113938.this.pendingRequestType = -1;
						Audio113938.this.pendingRequestTrack = -1;
						break;
					}
				}

			}, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						Audio113938.this.pendingRequestType = -1;
						Audio113938.this.pendingRequestTrack = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// That screen returns no grant result, so canWriteSettings is asked again: if writing is
		// now allowed the stored request moves on to the storage step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingRequestTrack != -1) {
					handleStoragePermission(this.pendingRequestType, this.pendingRequestTrack);
				}
			}
			else {
				this.pendingRequestType = -1;
				this.pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23 (M); earlier versions report true here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private String buildShareText(AudioItem item) {
		// Formats a track as "title (artist, album, year)" with only the parts present, appending
		// the URI after a space for remote items, or uses the URI alone when there is no title.
		// For example, title "Intro", no artist, album "Live", year "2001" gives "Intro (Live,
		// 2001)". The text is then placed into the listening_to string.
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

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
	public void onClick(final View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();

		// Play hands this playlist to the service and asks for its current index, or 0 without a
		// playlist; auto-resume is left as it is.
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;

				final Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this,
						this.audioService.getClass());
				svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
					(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				svcIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(svcIntent);

				getEventPrefix();
				getString(R.string.Audio113938_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio113938");
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent svcIntent = new Intent(this.audioService.getPauseAction(), null, this,
					this.audioService.getClass());
				startService(svcIntent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this,
					this.audioService.getClass());
				startService(svcIntent);
			}
		} else if (id == R.id.prev) {
			// When the service plays this playlist it moves to the previous or next track itself;
			// otherwise only the list's highlighted index moves.
			if (isPlayingOwnPlaylist()) {
				Intent svcIntent = new Intent(this.audioService.getPreviousAction(), null, this,
						this.audioService.getClass());
				startService(svcIntent);
			} else if (this.playlist != null) {
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingOwnPlaylist()) {
				Intent svcIntent = new Intent(this.audioService.getNextAction(), null, this,
						this.audioService.getClass());
				startService(svcIntent);
			} else if (this.playlist != null) {
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	private void startRefreshing() {
		// Shows progress in the refresh item's action view; with no item yet, the request is kept
		// in startProgressOnReady for onCreateOptionsMenu.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressOnReady = false;
		} else {
			this.startProgressOnReady = true;
		}
	}

	private void stopRefreshing() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressOnReady = false;
	}

	private boolean cacheFileExists(String fileName) {
		// True only when the cache service is bound, the name is non-empty, and the file at the
		// service's path for that name exists.
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getPath(fileName)).exists();
	}

	private void resetProgress() {
		// Looks the seek bar up again if onStop cleared it.
		if (this.seekBar == null) {
			this.seekBar = findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void blinkCurrentTime() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	// hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist playlist) {
		// With no service playlist the given one is handed over directly. A service playlist that
		// neither matches the activity's playlist nor isSameAs the given one is left alone. For a
		// same-but-not-matching playlist, the service's own index is kept while it still points at
		// the playing track, else the track is searched by item and then by URI; a track moved
		// from index 4 to 5 gives 5, and -1 leaves the index unchanged.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							this.audioService.getCurrentItem())) {
						AudioItem curAudio = this.audioService.getCurrentItem();
						if (curAudio != null) {
							currentIndex = playlist.indexOf(curAudio);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(curAudio.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's playback state so the rows show it.
				playlist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(playlist);
			this.audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both adopt the manager's playlist with the stored modes and sync
			// it to the service; LOADED also saves it back, EXPANDED also ends the refresh
			// progress, and NOT_LOADED falls back to expanding from resources.
			String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true when the service is bound and
				// either has no playlist or is on this one, in which case it receives the new
				// instance below.
				boolean samePlaylist = Audio113938.this.audioService != null &&
						(Audio113938.this.audioService.getPlaylist() == null ||
						Audio113938.this.audioService.getPlaylist().isSameAs(Audio113938.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio113938_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio113938.this.playlist = playlist;
					// Stored preferences override the modes saved with the playlist.
					Audio113938.this.playlist.repeatMode = repeatMode;
					Audio113938.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio113938.this.playlist);

					refreshAdapter();

					updateModeIndicators();

					savePlaylist();

					if (samePlaylist) {
						Audio113938.this.audioService.setPlaylist(Audio113938.this.playlist);
						Audio113938.this.audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (Audio113938.this.audioService != null && isPlayingOwnPlaylist() &&
							Audio113938.this.audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						blinkCurrentTime();
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylist = Audio113938.this.audioService != null &&
						(Audio113938.this.audioService.getPlaylist() == null ||
						Audio113938.this.audioService.getPlaylist().isSameAs(Audio113938.this.playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio113938_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio113938.this.playlist = playlist;
					Audio113938.this.playlist.repeatMode = repeatMode;
					Audio113938.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio113938.this.playlist);

					refreshAdapter();

					updateModeIndicators();

					if (samePlaylist) {
						Audio113938.this.audioService.setPlaylist(Audio113938.this.playlist);
						Audio113938.this.audioService.startPosition = 0;
					}
				}

				stopRefreshing();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113938.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is a PlaylistStatus constant name; only ERROR_EXPANDING needs action
				// here, ending the refresh progress.
				String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						break;

					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						stopRefreshing();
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
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (audioCacheService != null) {
			if (cacheUpdateTask != null) {
				cacheUpdateTask.cancel(true);
			}
			cacheUpdateTask = new PlaylistCacheTask();
			// The activity is set before execute because doInBackground reads its fields.
			cacheUpdateTask.activity = this;
			cacheUpdateTask.execute();
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with playback on a background thread,
	 * reading the activity's playlist and services directly. doInBackground returns whether any
	 * entry changed, and onPostExecute then refreshes the rows on the UI thread.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio113938 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			Playlist playlist = activity.playlist;
			boolean dataChanged = false;

			if (playlist != null && activity.audioCacheService != null) {
				// Both settings are read once per scan.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// With another playlist playing, an empty item stands in for the current one;
					// isSelectedItem is used only together with samePlaylist.
					AudioItem curAudioItem = (samePlaylist) ? activity.audioService.getCurrentItem() :
						AudioItem.empty();

					final int count = activity.playlist.size();
					// isCancelled is checked before each track, so a cancel stops the scan between
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String audioItemUri = audioItem.uri;
						boolean isSelectedItem = audioItem.isSameAs(curAudioItem);

						if (activity.audioCacheService.hasEntry(audioItemUri)) {
							final CacheItem cacheItem =
									activity.audioCacheService.getItem(audioItemUri);

							// A cached entry is marked not cached when its file is missing or
							// caching is off.
							if (cacheItem.cached) {
								// the cached file is gone or unusable
								if (!(cacheEnabled && activity.cacheFileExists(audioItemUri))) {
									activity.audioCacheService.setInCache(audioItemUri, false);
									dataChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cacheFileExists(audioItemUri)) {
									activity.audioCacheService.setInCache(audioItemUri, true);
								} else {
									activity.audioCacheService.setState(audioItemUri,
										CacheItem.CacheState.NONE);
								}

								dataChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, a queued remote, non-live track starts
							// downloading now.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isSelectedItem)) {
								// A PLAYING or STREAMING mark on a track other than the one the
								// service plays becomes STOPPED.
								activity.audioCacheService.setState(audioItemUri,
									CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}

						// The service's current track is marked STREAMING or PLAYING while playing
						// and PAUSED while paused; a stopped service leaves its state untouched.
						if (samePlaylist && isSelectedItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(audioItemUri,
										CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(audioItemUri,
										CacheItem.CacheState.PLAYING);
								}
								dataChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(audioItemUri,
									CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback marks are not
					// touched.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String audioItemUri = audioItem.uri;
						if (activity.audioCacheService.hasEntry(audioItemUri)) {
							final CacheItem cacheItem =
									activity.audioCacheService.getItem(audioItemUri);

							if (cacheItem.cached) {
								// the cached file is gone or unusable
								if (!(cacheEnabled && activity.cacheFileExists(audioItemUri))) {
									activity.audioCacheService.setInCache(audioItemUri, false);
									dataChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cacheFileExists(audioItemUri)) {
									activity.audioCacheService.setInCache(audioItemUri, true);
								} else {
									activity.audioCacheService.setState(audioItemUri,
										CacheItem.CacheState.NONE);
								}

								dataChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Boxed because the raw AsyncTask passes its result as an Object.
			return new Boolean(dataChanged);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final boolean dataChanged = ((Boolean)result).booleanValue();

			// A cancelled scan, or one with no changes, leaves the list untouched.
			if (!isCancelled() && dataChanged && activity.recyclerView != null) {
				// we're on the UI thread so can update views here
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Updates the player strip from the service's broadcasts; every broadcast is ignored
			// while the service plays another playlist or is not bound.
			String action = intent.getAction();

			if (!isPlayingOwnPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String newState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// STATE carries a PlaybackState constant name.
				switch (AudioService.PlaybackState.valueOf(newState))
				{
				// Preparing shows the new title and the pause button, ends blinking and zeroes the
				// position.
				case Preparing:
					if (Audio113938.this.audioService != null) {
						setTrackTitle(Audio113938.this.audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					startTimeBlink();
					if (Audio113938.this.seekBar != null) {
						Audio113938.this.seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				// Stopped zeroes progress, shows play, ends blinking and blanks the title unless
				// it already reads "no track".
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					startTimeBlink();
					if (Audio113938.this.statusText != null &&
						!Audio113938.this.statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing refreshes the whole strip, which also starts the once-a-second progress
				// updates.
				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					startTimeBlink();
					break;

				// Paused shows play and makes the current time blink.
				case Paused:
					updatePlayPauseButtons(false);
					blinkCurrentTime();
					break;

				default:
					break;
				}

				// Rows are refreshed after every state change so the playing row's look follows
				// the service.
				RecyclerView.Adapter adapter = Audio113938.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// update current time of total duration
				if (Audio113938.this.seekBar != null)
				{
					final int newPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					Audio113938.this.seekBar.setProgress(newPos);
					setCurrentTimeText(TimeFormatter.format(newPos));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows the "no track" string; non-empty text is blanked while the
				// service is stopped and some other status is already shown.
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (Audio113938.this.audioService != null &&
							Audio113938.this.audioService.getState() ==
							AudioService.PlaybackState.Stopped &&
							Audio113938.this.statusText != null &&
							!Audio113938.this.statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				// An error message takes the title's place until the next title update.
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void showToast(String message) {
		// Ignores null or empty messages; the reused Toast is created on first use with empty
		// text.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The playing flag counts only for this activity's playlist; exactly one of play and pause
		// is visible whenever both buttons exist.
		playing = playing && isPlayingOwnPlaylist();

		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String timeString) {
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeString);
		}
	}

	private void setTrackTitle(final String title) {
		// statusText mirrors the last title requested, even when the view cannot be found.
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton icon = findViewById(R.id.indicator_shuffle);
		if (icon == null) {
			return;
		}

		// SHUFFLE keeps the current drawable with the active tint; any other mode resets the
		// shuffle drawable with the inactive tint.
		switch (shuffleMode) {
		case SEQUENTIAL:
			icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			icon.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		case SHUFFLE:
			icon.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		default:
			icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			icon.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView icon = findViewById(R.id.indicator_repeat);
		if (icon == null) {
			return;
		}

		// ONE_TRACK swaps in the repeat-one drawable with the active tint; ALL_TRACKS uses the
		// plain drawable with the active tint, and OFF or any other mode the plain drawable with
		// the inactive tint.
		switch (repeatMode) {
		case OFF:
			icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			icon.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:
			icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			icon.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		case ALL_TRACKS:
			icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			icon.setColorFilter(ThemeUtils.getAttrColor(this,
														 R.attr.colorPrimary));
			icon.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;

		default:
			icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			icon.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	private void applyThemeColors(int colorAccent) {
		// An accent of -1 takes the active color from the toolbar theme's text color when that
		// theme attribute resolves, otherwise primaryColor keeps its value. The inactive color
		// starts equal to the active one and becomes the theme's inactive variant when the theme
		// resolves; transport controls and texts take the active color and the two indicators the
		// inactive one.
		if (colorAccent == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
																						  themeId));
			}
		} else {
			this.primaryColor = colorAccent;
		}
		this.secondaryColor = this.primaryColor;

		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId),
																				   this.primaryColor);
		}

		final ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.primaryColor);
		}

		final TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryColor);
		}

		final ImageView prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(this.secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reposts itself each second only while the service is playing and the seek bar
			// exists, so the chain ends on pause, stop, or when onStop clears the seek bar.
			if (Audio113938.this.audioService != null) {
				if (Audio113938.this.seekBar != null) {
					int curPos = Audio113938.this.audioService.getCurrentPosition();
					if (curPos != -1) {
						Audio113938.this.seekBar.setProgress(curPos);
						setCurrentTimeText(TimeFormatter.format(curPos));
					} else {
						Audio113938.this.seekBar.setProgress(curPos);
						setCurrentTimeText("0:00");
					}

					if (Audio113938.this.audioService.isPlaying()) {
						Audio113938.this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void startTimeBlink() {
		// Stops any blinking and leaves the current time visible; does nothing until
		// setCurrentTimeText has looked the view up.
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	//
	// TRACK INFO / METADATA
	//

	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// The fetch state is cleared at once; the posted work then closes the progress dialog,
		// fills the texts, resets the scroll and shows dialog 2, and analytics records whether the
		// URL differs from lastBadHtml.
		this.trackInfoTask = null;
		this.pendingItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio113938.this.removeDialog(3);
					fillTrackInfo(item, metadata);
					Audio113938.this.trackInfoScrollY = 0;
					Audio113938.this.showingTrackInfo = true;
					Audio113938.this.showDialog(2);
					if (isNewTrackInfo(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// With metadata other than the shared empty instance, the title gets the stream's song
		// title after a blank line and a status summary is built; otherwise only the item title is
		// kept. Artist, album and year are always blank here, so onPrepareDialog hides those
		// sections.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				this.trackTitleText = item.title + newline + newline + metadata.getSongTitle();
			} else {
				this.trackTitleText = item.title;
			}

			// Status reads online when status is non-zero, followed by current and unique
			// listeners, peak, maximum and bitrate, one per line.
			this.trackShoutcast = new StringBuilder()
				.append(getString(metadata.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate))).toString();
		} else {
			this.trackTitleText = item.title;
			this.trackShoutcast = "";
		}

		this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = item.description;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Runs before every showing of a dialog: dialog 2 is filled from the saved texts, each
		// section hidden when its text is empty, and dialog 3 starts a new fetch each time it is
		// shown.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:	// track info
			// Nothing is filled if the dialog is not meant to be open or its view was never
			// inflated.
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}

			TextView title = this.trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				if (this.trackTitleText != null && this.trackTitleText.length() > 0) {
					title.setText(this.trackTitleText);
				} else {
					title.setText(this.getString(R.string.track_has_no_title));
				}
			}

			// artist
			View heading = this.trackInfoView.findViewById(R.id.artist_heading);
			View line = this.trackInfoView.findViewById(R.id.artist_line);
			TextView text = this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackArtist != null && this.trackArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(this.trackArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			// album
			heading = this.trackInfoView.findViewById(R.id.album_heading);
			line = this.trackInfoView.findViewById(R.id.album_line);
			text = this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(this.trackAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			// year
			heading = this.trackInfoView.findViewById(R.id.year_heading);
			line = this.trackInfoView.findViewById(R.id.year_line);
			text = this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackYear != null && this.trackYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(this.trackYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			// shoutcast
			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			line = this.trackInfoView.findViewById(R.id.shoutcast_line);
			text = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(this.trackShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			// description
			heading = this.trackInfoView.findViewById(R.id.description_heading);
			line = this.trackInfoView.findViewById(R.id.description_line);
			text = this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackDescription != null && this.trackDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(this.trackDescription);
					text.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the description text has been laid
					// out.
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, Audio113938.this.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
			break;

		case 3:	// get track info
			// The pending item, set by the context menu or restored after recreation, names the
			// track to fetch.
			final AudioItem audioItem = this.pendingItem;
			// With no pending item the progress dialog is removed and a toast shown by a posted call,
			// outside this prepare callback.
			if (audioItem == null) {
				if (this.handler != null) {
					this.handler.post(new Audio113938TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			// Live streams fetch stream metadata only when the URL is not lastBadHtml; otherwise
			// the dialog opens at once with empty metadata.
			if (audioItem.type.isLiveStream()) {
				if (isNewTrackInfo(audioItem.uri)) {
					this.pendingItem = audioItem;
					MetadataFetchTask task = new MetadataFetchTask(new Audio113938TrackDownloadListener(this, audioItem));
					this.trackInfoTask = task;	// set before execute so the task can be cancelled
					task.execute(new String[] {audioItem.uri});
					return;
				}

				showTrackInfo(audioItem, ShoutcastMetadata.empty());
				return;
			}

			this.pendingItem = audioItem;
			MetadataCallback listener = new Audio113938TrackInfoCallback(this, audioItem);

			// Assets are opened through the AssetManager under the playlist folder when one is
			// set: folder "audio" and uri "a.mp3" give "audio/a.mp3". openFd throws IOException
			// for a missing asset or one stored compressed.
			if (audioItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				this.trackInfoTask = assetTask;
				try {
					String uri = audioItem.uri;
					String folder = this.playlist != null ? this.playlist.folder : null;
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					return;
				} catch (IOException e) {
					e.printStackTrace();
					this.trackInfoTask = null;
					this.pendingItem = null;
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								Audio113938.this.showTrackInfo(audioItem, ShoutcastMetadata.empty());
							}
						});
					}
					return;
				}
			}

			// Every other item is fetched from its URI by RemoteInfoTask.
			RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
			this.trackInfoTask = remoteTask;
			remoteTask.execute(new String[] {audioItem.uri});
			break;

		default:
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Each dialog is built once and reused until removeDialog; showTrackInfo removes dialog 3
		// each time, so every request gets a new progress dialog.
		Dialog dialog = null;

		switch (id)
		{
		case 2:	// track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(this.trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both mark the dialog closed, so onPrepareDialog stops filling
					// it and the saved state no longer marks it open.
					Audio113938.this.showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio113938.this.showingTrackInfo = false;
				}
			})
			.create();
			break;

		case 3:	// get track info
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and discards the dialog; with no task running the
					// dialog is only dismissed.
					if (Audio113938.this.trackInfoTask != null) {
						Audio113938.this.trackInfoTask.cancel(true);
						Audio113938.this.trackInfoTask = null;
						Audio113938.this.pendingItem = null;
						Audio113938.this.removeDialog(3);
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

	private boolean isNewTrackInfo(String url) {
		// True for any non-null URL other than lastBadHtml; a null lastBadHtml makes every
		// non-null URL new.
		return url != null && !url.equals(this.lastBadHtml);
	}

	//
	// END TRACK INFO / METADATA
	//
}
