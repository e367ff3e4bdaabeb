/*
 * Drives an audio playlist screen. A RecyclerView lists the tracks, and the play, pause, previous,
 * next, shuffle and repeat controls act on a bound AudioService through start-service intents. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio34199_PlaylistManager. Its results come back as local broadcasts that swap in the
 * new playlist and may hand it to the service. onStart binds the player and cache services and
 * registers the receivers; onStop saves the playlist, cancels the cache scan, unbinds and
 * unregisters. A per-track context menu offers track info, sharing, cache actions and setting
 * ringtone, notification or alarm sounds.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest.permission;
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
import com.dalvitix.dev3.englishaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev3.englishaudiobible.Playlist.LoadMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons, track taps, track context menus and
 * context item clicks, so all of these route back into the methods below.
 */
public class Audio34199 extends AndromoActivity implements
													 View.OnClickListener,
													 PlaylistAdapter.TrackClickListener,
													 PlaylistAdapter.TrackMenuListener,
													 ContextMenuHelper.ContextMenuListener,
													 ContextMenuHelper.ContextItemCallback {

	/**
	 * One helper is shared by every instance of this activity; isHelperEnabled asks it with the
	 * fixed key "none".
	 */
	private static AndromoActivity.ActivityHelper fallbackHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isHelperEnabled() {
		return fallbackHelper.isEnabled(this, "none");
	}

	@Override
	protected boolean isRootActivity() { return false; }

	@Override
	protected String getActivityType() { return "Audio"; }

	@Override
	public String[] getActivityClasses() {
		// The class list comes from a resource array, so changing it needs no code change here.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio34199_activity_title);
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A value of -1 means no color was supplied. The controls bar then keeps its background, and
	 * applyThemeColors derives the content colors from the toolbar theme instead.
	 */
	@Override
	protected void applyColors(int titleBarColor, int contentBarColor) {
		if (titleBarColor != -1) {
			controlsBackgroundColor = titleBarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(contentBarColor);
	}

	/**
	 * Sets primaryColor from the argument, or from the toolbar theme's text color when the
	 * argument is -1. secondaryColor becomes the theme's inactive variant of it. Buttons, title
	 * and times take primaryColor; shuffle and repeat start with secondaryColor, which
	 * updateShuffleIndicator and updateRepeatIndicator later switch per mode. If no toolbar theme
	 * resolves, primaryColor keeps its earlier value and secondaryColor equals it, so on and off
	 * indicators look alike.
	 */
	private void applyThemeColors(int contentBarColor) {
		if (contentBarColor == -1) {
			int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (colorTheme != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
			}
		} else {
			primaryColor = contentBarColor;
		}
		secondaryColor = primaryColor;
		int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorTheme), primaryColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	private static String getAnalyticsEvent() { return "Audio".toLowerCase() + "_event"; }

	private static boolean startupPending = true;

	/**
	 * Index of a track to start once both the playlist and the service exist, taken from the
	 * AutoPlayTrack extra; -1 means none. It is reset to -1 after one attempt, in updateTrackList
	 * or onServiceConnected, whichever first runs with a service.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Last text put in the title line. It is kept across recreation, and the receivers compare it
	 * with the no-track text to decide whether a real title is showing.
	 */
	private String statusText;
	/**
	 * True when the track resources describe a playlist that the playlist manager must expand
	 * rather than one built in place. It decides whether the refresh action exists and whether
	 * onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress should show but the options menu, and so refreshMenuItem, does not
	 * exist yet; onCreateOptionsMenu picks it up and calls startRefresh.
	 */
	private boolean startProgressWhenReady;
	private boolean autoPlayPending;

	/**
	 * Passed to TrackLabels as the fallback label index for share messages; this class keeps it at
	 * its initial -1.
	 */
	int currentTrackIndex = -1;

	/**
	 * Inflates the controls into their stub, wires the buttons and restores the track-info and
	 * refresh state. It then obtains a playlist in one of three ways. If the manager is already
	 * loading or expanding, it waits for that broadcast. If the playlist is expandable, it asks
	 * the manager to load the saved copy. Otherwise it builds the playlist from resource arrays at
	 * once and fills the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		super.setActivityTitle(R.string.Audio34199_activity_title);
		// With NO_ID as the inflated id, the inflated view keeps whatever id its own layout gives
		// it instead of taking the stub's id.
		ViewStub financeToolBar = (ViewStub) findViewById(R.id.music_controls);
		if (financeToolBar != null) {
			financeToolBar.setLayoutResource(R.layout.music_controls);
			financeToolBar.setInflatedId(View.NO_ID);
			View controlsView = financeToolBar.inflate();
			if (controlsView == null) {
				financeToolBar.setVisibility(View.GONE);
			}
		}
		// playButton and pauseButton are kept in fields because setPlayButtonVisible toggles them
		// on every state change; the other buttons are only needed here to attach listeners.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must provide R.id.recycler; it is used without a null check here and in
		// playTrack and the receivers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Becomes true when a track-info fetch was in flight at recreation; together with
		// showingTrackInfo it lowers the playlist load's maximum age to 0 below.
		boolean needLoadTrackInfo = false;
		// Restores what onSaveInstanceState wrote. The info dialogs come back through the
		// activity's managed dialogs, whose onPrepareDialog then reads these fields.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				needLoadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored title is put back on screen at once, so the title line does not flash the
			// no-track text before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayPending = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is already busy, only the flags are restored and, for an expansion,
		// refresh progress is shown; the finished playlist arrives later through
		// PlaylistManagerReceiver.
		if (Audio34199_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On a fresh start the expandable flag is recomputed from the resource arrays;
				// after recreation the saved value is kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio34199_track_types, R.array.Audio34199_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio34199_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio34199_track_types, R.array.Audio34199_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Sends a maximum age of 86400000 ms (24 hours) for the saved playlist file, or 0
				// when track info was being fetched or shown before recreation. For example,
				// rotating with the info dialog open restores showingTrackInfo as true and so
				// sends 0.
				long maxAge = !needLoadTrackInfo && !showingTrackInfo ? 86400000L : 0;
				requestPlaylistLoad(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the files, titles,
				// descriptions and types arrays, with the stored shuffle and repeat choices. It
				// uses the same path and the class-name id that requestPlaylistExpand uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio34199/playlist_254216_214224_34199";
				builder = builder.addTracks(this,
														R.array.Audio34199_track_files,
														R.array.Audio34199_track_titles,
														R.array.Audio34199_track_descriptions,
														R.array.Audio34199_track_types);
				builder.loadMode = LoadMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// The list is filled right away in this branch; in the other branches
				// updateTrackList waits for a manager broadcast.
				updateTrackList();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
		// Colors are applied once with -1, so they come from the toolbar theme; applyColors may
		// later replace them with explicit values.
		applyThemeColors(-1);
	}

	/**
	 * Binds the player service unless a binding exists or is pending, then starts and binds the
	 * cache service and registers the three local receivers. Each receiver field doubles as a
	 * flag, so a repeated onStart does not register twice; onStop nulls them. The UI is refreshed
	 * immediately and shows the no-track state until onServiceConnected supplies the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// bindingInProgress covers the gap between bindService and onServiceConnected, so neither
		// a second onStart nor playTrack binds again in between.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			// All five player actions go to one receiver, which tells them apart by action string
			// in AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			// These five actions must match the strings compared in PlaylistManagerReceiver, or
			// the results are never handled.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs before any service is connected, so the first pass shows the no-track state.
		refreshPlayerUi();
	}

	/**
	 * Returning from the background re-syncs an expandable playlist with the manager. An EXPANDED
	 * status asks for a fresh expansion, and a SAVED status reloads the saved file with the
	 * 24-hour limit. Other statuses leave the current playlist alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio34199_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
	protected void onUserLeaveHint() {

	}

	/**
	 * The list position, playback state and current index are written on every pause, so they
	 * survive the activity being killed; updateTrackList reads listIndex back.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	public void refreshAds() {
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
	 * expanding, the cache scan is cancelled, both services are unbound and all receivers are
	 * unregistered. The cached title view and seek bar are dropped so that setTrackTitle and
	 * refreshPlayerUi look them up again after a restart. Refresh progress is collapsed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio34199_PlaylistManager.isSavingOrExpanding(this)) {
			requestPlaylistSave();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A binding still in progress is unbound too, since bindService was already called for it.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		unbindService(cacheConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
				localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
				setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	/**
	 * Cancels any running track-info fetch and drops the service reference. The blink timer is
	 * stopped so its runnable no longer touches currentTimeView after destruction.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingInfoItem = null;
		audioService = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every value onCreate restores. The info dialog's scroll position is read from the
	 * live view only while that dialog shows; otherwise no TrackInfoScrollY is written and
	 * onCreate falls back to 0.
	 */
	@Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInvalidInfoUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

	/**
	 * Builds a playlist with no tracks added, carrying the current shuffle and repeat choices, and
	 * hands it to the manager through setCurrentPlaylist. It then starts the EXPAND action with
	 * the resource array ids, the JSON filename and a request to save after expanding.
	 * PlaylistManagerReceiver handles the EXPANDED or ERROR result and stops the refresh progress
	 * started here.
	 */
	private void requestPlaylistExpand() {
		// kick off playlist expander
		Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.action.EXPAND",
																		 null,
																		 getApplicationContext(),
																		 Audio34199_PlaylistManager.class);
		// apply the current shuffle and repeat choices to the playlist being expanded
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio34199/playlist_254216_214224_34199";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		// hand the playlist to the manager for the expansion task to work on
		Audio34199_PlaylistManager.setCurrentPlaylist(playlist);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34199_track_files);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34199_track_titles);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34199_track_descriptions);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34199_track_types);
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34199_playlist.json");
		expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefresh();
	}

	/**
	 * Saved and restored with the instance state and compared with a track's uri by
	 * isNewTrackInfoUrl. Being volatile, a value written from another thread becomes visible to
	 * the UI thread.
	 */
	volatile String lastInvalidInfoUrl;

	/**
	 * Attaches the playlist to the list, creating the adapter the first time, then starts a cache
	 * scan and scrolls back to the saved listIndex. Once both playlist and service exist, it
	 * performs one pending auto-play. Auto-play starts only when the service is stopped, or paused
	 * on a different playlist, so a track of this playlist that is merely paused is not restarted.
	 */
	private void updateTrackList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
																										this,
																										this,
																										playlist,
																										R.layout.audio_list_row_audio34199);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a playlist or a service, the auto-play fields are left untouched so
		// onServiceConnected can still act on them.
		if (playlist == null || audioService == null) {
			return;
		}
		boolean startPlayback = false;
		// For example, with autoPlayTrack 2 and the service paused on this same playlist,
		// startPlayback is false: nothing starts, yet autoPlayTrack is still reset to -1.
		if (autoPlayTrack >= 0) {
			boolean ownPlaylist = playlist.isSameAs(audioService.getPlaylist());
			startPlayback =	(audioService.isStopped())
												|| (audioService.isPaused() && !ownPlaylist);

			if (startPlayback) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean ownPlaylist = playlist.isSameAs(audioService.getPlaylist());
			startPlayback =	(audioService.isStopped())
												|| (audioService.isPaused() && !ownPlaylist);

			if (startPlayback) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	@Override
	public void onTrackClicked(int trackIndex) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		getAnalyticsEvent();
		getString(R.string.Audio34199_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34199");
	}

	/**
	 * Moves the playlist's current index first, then asks the adapter for the item; if none comes
	 * back nothing plays, though the index has already moved. With a service, the playlist is
	 * installed in it, playback starts at position 0 without auto-resume, and a play intent
	 * carries the index. Without a service nothing is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		// don't try to play something that is not playable
		if (audioItem == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the binding was lost, it is re-established with the same intent and
			// onServiceConnected refreshes the controls; otherwise they are refreshed at once.
			if (!serviceBound) {
				bindingInProgress = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Shuffle and repeat choices live in this named preferences file, while list position and
	 * playback state use getPreferences, which is private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity",
																Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to this activity's playlist, updates the indicator and
	 * stores the mode's name under REPEAT_MODE for getRepeatMode. commit writes synchronously. The
	 * toast appears only for a non-empty message, so menu choices pass null and stay silent.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Switching to SHUFFLE reshuffles the activity's playlist. The service's playlist is
	 * reshuffled only when its order differs from the activity's, so one that already has the new
	 * order is not shuffled again. SEQUENTIAL only changes the mode fields. The choice is stored
	 * under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the stored name, defaulting to OFF. The fallbacks to the playlist, the service or OFF
	 * apply only when prefs itself is null, because valueOf never returns null; an unknown stored
	 * name makes it throw IllegalArgumentException.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(name);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row so updateTrackList can scroll back to it. The playlist's
	 * playback state and current index go to the same activity-private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
			return;
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// no completely visible item: fall back to the top of the list
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", listIndex);
				if (playlist != null) {
					edit.putString("playerState", playlist.playbackState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	/**
	 * Removes the share and refresh items when they are disabled. With a refresh action, the item
	 * is kept in refreshMenuItem so startRefresh and stopRefresh can expand or collapse it, and a
	 * refresh requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes; any
	 * shuffle mode other than SEQUENTIAL checks the on entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle_item = menu.findItem(R.id.shuffle_mode);
		if (shuffle_item != null) {
			SubMenu shuffle_submenu = shuffle_item.getSubMenu();
			if (shuffle_submenu != null) {
				ShuffleMode mode = getPlaylistMode();
				int id = (mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem mode_item = shuffle_submenu.findItem(id);
				if (mode_item != null) {
					mode_item.setChecked(true);
				}
			}
		}
		MenuItem repeat_item = menu.findItem(R.id.repeat_mode);
		if (repeat_item != null) {
			SubMenu repeat_submenu = repeat_item.getSubMenu();
			if (repeat_submenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem mode_item = repeat_submenu.findItem(id);
				if (mode_item != null) {
					mode_item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices leave result false and so also reach the superclass; repeat choices count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved before expanding, because the expanded playlist
				// replaces the adapter's data when it arrives.
				savePlaybackState();
				requestPlaylistExpand();
				getAnalyticsEvent();
				getString(R.string.Audio34199_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio34199");
				Analytics.trackEvent("Audio", "Refresh", null);
				result = true;
				break;
			// Only shows a no-current-track toast; the list is not scrolled.
			case R.id.goto_current_track:
				Toast.makeText(this,
											 R.string.no_current_track,
											 Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.share:
				String message = "";
				// The message prefers the service's now-playing text, skipping the no-track
				// placeholder, and appends a remote item's uri. Without a service track it uses
				// this playlist's current item. If both give nothing, a label for
				// currentTrackIndex is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " "; 
						}
						message = message + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				result = true;
				break;
			// Stop is sent to the service whatever playlist it is playing.
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int controlsBackgroundColor;
	/**
	 * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks.
	 * The paused paths start it; startTimeBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			if (timeVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			timeVisible = !timeVisible;
		}
	});

	/**
	 * True only when a service is bound and its playlist isSameAs this activity's. Most UI paths
	 * use it to ignore the service while it plays another screen's playlist.
	 */
	private boolean isPlayingOwnPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		} else {
			return false;
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back with getItemId. Info is offered only when the item exists,
	 * and the ringtone entry also needs a phone-capable device. The cache entries come from
	 * PlaylistAdapter.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6,
							 trackIndex,
							 Menu.NONE,
							 R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && isPhoneCapable()) {
			menu.add(1,
							 trackIndex,
							 Menu.NONE,
							 R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2,
							 trackIndex,
							 Menu.NONE,
							 R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3,
							 trackIndex,
							 Menu.NONE,
							 R.string.audio_context_menu_alarm_sound);
		}
		// The last argument is true only when this playlist is playing and the track is its
		// current one.
		PlaylistAdapter.addCacheMenuItems(menu, trackIndex, audioItem, audioCacheService, audioService, isPlayingOwnPlaylist() && playlist.isCurrentIndex(trackIndex));
		if (shareMenuEnabled) {
			menu.add(4,
							 trackIndex,
							 Menu.NONE,
							 R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateTrackContextMenu or by
	 * PlaylistAdapter.addCacheMenuItems; the item id is the track index. Groups 1 to 3 pass the
	 * write-settings check, then the storage-permission check, before a sound is set.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int audioItemIndex = item.getItemId();
		if (audioItemIndex == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		boolean result = true;
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Without write-settings access the system settings screen is opened first;
					// onActivityResult with code 50 resumes the flow from pendingMediaType and
					// pendingTrackIndex.
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(1, audioItemIndex);
					} else {
						requestWriteSettingsPermission(1, audioItemIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(2, audioItemIndex);
					} else {
						requestWriteSettingsPermission(2, audioItemIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSet(3, audioItemIndex);
					} else {
						requestWriteSettingsPermission(3, audioItemIndex);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
			case 15:
				playTrack(audioItemIndex);
				getAnalyticsEvent();
				getString(R.string.Audio34199_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34199");
				break;
			// Pauses only when the service plays this playlist and the chosen track is its current
			// one; otherwise nothing happens.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(audioItemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			// Downloads a downloadable, non-live item and plays it when done. A PLAY intent
			// carries the track index, playlist id, manager prefix, title and a pending LOAD
			// intent for the playlist file. It is wrapped in an immutable PendingIntent and given
			// to the cache service, or, when that is not bound, sent in a DOWNLOAD intent with
			// AUTOPLAY set. Each PendingIntent takes its own request code from RequestCodes.next,
			// so they do not replace one another.
			case 11:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(audioItemIndex);
					if (ai != null) {
						if (ai.isDownloadable() && !ai.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist newPlaylist = playlist;
							String title = ai.title;

							Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", audioItemIndex);
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
							if (newPlaylist != null) {
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", newPlaylist.id);
							}
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34199_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
							}
							Intent loadIntent = Audio34199_PlaylistManager.createLoadIntent(this, "Audio34199_playlist.json");
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (pendingPlay != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(ai.uri,
																			false,
																			true,
																			pendingPlay);
								} else {
									Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ai.uri);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(cacheIntent);
								}
								getAnalyticsEvent();
								getString(R.string.Audio34199_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio34199");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Downloads without auto-play, directly when the cache service is bound or through a
			// DOWNLOAD intent otherwise.
			case 12:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(audioItemIndex);
					if (ai != null) {
						if (ai.isDownloadable() && !ai.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(ai.uri,
																		false);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ai.uri);
								cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the choice does nothing.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem ai = playlist.getItem(audioItemIndex);
						if (ai != null) {
							audioCacheService.cancelDownload(ai.uri);
						}
					}
				}
				break;
			// Deletes the cached file, through the bound service or through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(audioItemIndex);
					if (ai != null) {
						if (audioCacheService != null) {
							 audioCacheService.deleteCachedFile(ai.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", ai.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Stops only the current track of this activity's own playlist, under the same checks
			// as the pause case.
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(audioItemIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
				}
				break;
			// Shares a message built from the chosen item; a missing playlist or item shows a
			// toast instead of starting the share.
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(audioItemIndex);
						if (selectedItem != null) {
							String message = buildNowPlayingText(selectedItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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
			// Resets stored progress to 0. For the current track of the own playlist, the player
			// also seeks to 0. For any other track only the cache's stored progress is cleared,
			// which needs the cache service. The list is redrawn only when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateList = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(audioItemIndex),
																	0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(audioItemIndex),
																0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Remembers the item and shows progress dialog 3; onPrepareDialog for that id starts
			// the actual fetch.
			case 6:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(audioItemIndex);
					if (ai != null) {
						ai.type.isLiveStream();
						pendingInfoItem = ai;
						showDialog(3);
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Feature switches for the context menu and the share option: ringtone, notification and alarm
	 * entries are off, share entries on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Carry a sound-setting request across the permission dialogs and the settings screen; -1
	 * means none is pending. The media type doubles as the permission request code: 1 ringtone, 2
	 * notification, 3 alarm.
	 */
	private int pendingMediaType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * With storage permission granted, the sound is set at once and the pending request cleared.
	 * Otherwise a rationale dialog or a direct request follows, and onRequestPermissionsResult
	 * finishes the job with pendingTrackIndex.
	 */
	private void checkStoragePermissionThenSet(int mediaType, int trackIndex) {
		pendingMediaType = mediaType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
																				permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			switch (mediaType) {
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingMediaType = -1;
			pendingTrackIndex = -1;
		} else {
			// Need to ask for permission; show an explanation first if needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																															permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
														 new DialogInterface.OnClickListener() {
															 @Override
															 public void onClick(final DialogInterface di, final int w) {
																 switch (w) {
																	 case DialogInterface.BUTTON_POSITIVE:
																		 ActivityCompat.requestPermissions(Audio34199.this,
																																			 new String[]{permission.WRITE_EXTERNAL_STORAGE},
																																			 pendingMediaType);
																		 break;
																	 default:
																		 pendingMediaType = -1;
																		 pendingTrackIndex = -1;
																		 break;
																 }
															 }
														 },
														 new DialogInterface.OnCancelListener() {
															 @Override
															 public void onCancel(final DialogInterface arg0) {
																 pendingMediaType = -1;
																 pendingTrackIndex = -1;
															 }
														 });
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
																					new String[]{permission.WRITE_EXTERNAL_STORAGE},
																					mediaType);
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message,
																		DialogInterface.OnClickListener onClickListener,
																		DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, onClickListener);
		dialogBuilder.setOnCancelListener(onCancelListener);
		dialogBuilder.create().show();
	}

	/**
	 * The request code is the media type passed to requestPermissions, so codes 1 to 3 map to
	 * ringtone, notification and alarm. The pending request is cleared afterwards in every case,
	 * including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
																				 String permissions[],
																				 int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingMediaType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * OK opens the system screen for this package's write-settings access with request code 50;
	 * Cancel or dismissing clears the pending request.
	 */
	private void requestWriteSettingsPermission(int mediaType, int trackIndex) {
		pendingMediaType = mediaType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
												 new DialogInterface.OnClickListener() {
													 @Override
													 public void onClick(final DialogInterface di, final int w) {
														 switch (w) {
															 case DialogInterface.BUTTON_POSITIVE:
																 Intent writeSettingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
																 writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
																 startActivityForResult(writeSettingsIntent, 50);
																 break;
															 default:
																 pendingMediaType = -1;
																 pendingTrackIndex = -1;
														 }
													 }
												 },
												 new DialogInterface.OnCancelListener() {
													 @Override
													 public void onCancel(final DialogInterface arg0) {
														 pendingMediaType = -1;
														 pendingTrackIndex = -1;
													 }
												 });
	}

	private boolean canWriteSettings() {
		boolean result = true;
		// Settings.System.canWrite exists from API 23 (M); earlier versions are treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * State of the track-info flow. trackInfoLoader is the running fetch and pendingInfoItem the
	 * item being fetched; the trackInfo strings hold the info dialog's contents.
	 * onSaveInstanceState keeps all of them across recreation.
	 */
	TrackInfoTask trackInfoLoader;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	AudioItem pendingInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Clears the fetch state at once, then, on the UI thread through handler, closes the progress
	 * dialog, fills the info fields and shows dialog 2. A stream's song title goes under the
	 * item's title after a blank line, and a listener-status block is built. Artist, album and
	 * year are set empty here.
	 */
	void showTrackInfo(final AudioItem audioItem,
														 final ShoutcastMetadata trackMetadata) {
		trackInfoLoader = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable()
			{
				public void run() {
					removeDialog(3);
					// Metadata that is the same reference as ShoutcastMetadata.empty() is treated like
					// null. Only the item's own title is shown.
					if (trackMetadata != null && trackMetadata != ShoutcastMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (trackMetadata.getSongTitle().length() > 0) {
							// For example, item title "News" with song title "Live" gives "News",
							// two line separators, then "Live".
							trackInfoTitle = audioItem.title + lineSep + lineSep + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A status of 0 reads as offline. Any other value reads as online.
						trackInfoShoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners,
												trackMetadata.currentListeners,
												trackMetadata.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners,
												trackMetadata.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners,
												trackMetadata.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate,
												trackMetadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// The scroll position starts at the top for fresh info; only a restored dialog
					// reuses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the uri differs from
					// lastInvalidInfoUrl.
					if (isNewTrackInfoUrl(audioItem.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True for any non-null url other than lastInvalidInfoUrl; null gives false.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		if (url != null && !url.equals(lastInvalidInfoUrl)) return true;
		return false;
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancellation aborts a running fetch.
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView, which onPrepareDialog and
	 * onSaveInstanceState read. Closing it by OK or cancel clears showingTrackInfo.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(
					getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
						@Override 
						public void onCancel(DialogInterface dialog) 
						{ 
							// Cleanup runs only while a fetch exists; otherwise cancelling just
							// closes the dialog.
							if (trackInfoLoader != null) {
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingInfoItem = null;
								removeDialog(3);
							}
						} 
					});
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
																											 null);

				builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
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
						});
				dialog = builder.create();
				
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, the artist, album, year, stream status and description sections each show
	 * heading, divider and text only when their string is non-empty, and hide all three otherwise.
	 * The title falls back to a no-title text. The description's scroll offset is posted to the
	 * ScrollView so it is applied after layout.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable(){
									public void run(){
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					final boolean newUrl = isNewTrackInfoUrl(audioItem.uri);
					if (newUrl) {
						pendingInfoItem = audioItem;
						TrackInfoLoader.ResultListener callback = new Audio34199TrackDownloadListener(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoLoader = task;
						task.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				} else {
					pendingInfoItem = audioItem;
					MetadataCallback callback = new Audio34199TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask t = new AssetInfoTask(callback);
						trackInfoLoader = t;
						try {
							String url = audioItem.uri;
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && !"".equals(dir)) {
								// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3"
								// from the assets.
								url = dir + "/" + url;
							}
							t.execute(getAssets().openFd(url));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Audio34199TrackInfoErrorTask(this, audioItem));
							}
						}
					} else {
						RemoteInfoTask t = new RemoteInfoTask(callback);
						trackInfoLoader = t;
						t.execute(audioItem.uri);
					}
				}
			} else {
				// Preparing dialog 3 with no pending item posts a failure task and logs an
				// analytics event.
				if (handler != null) {
					handler.post(new Audio34199TrackInfoFailedTask(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. If access is now held and a request is
	 * pending, the storage check runs next; if access is still missing, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode,
																	int resultCode,
																	Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingMediaType != -1 && pendingTrackIndex != -1) {
						checkStoragePermissionThenSet(pendingMediaType, pendingTrackIndex);
					}
				} else {
					pendingMediaType = -1;
					pendingTrackIndex = -1;
				}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}


	/**
	 * A missing TelephonyManager counts as phone-capable; only a phone type of NONE gives false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean phoneCapable = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return phoneCapable;
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream, and, for the ringtone type, that the device is
	 * phone-capable. Each failure shows a toast. When all pass, SetRingtoneService gets the item,
	 * the playlist folder and the type.
	 */
	private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
													 getString(R.string.unable_to_set_live_stream,
																		 getMediaTypeName(ringtoneType)),
													 Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
													 R.string.unable_to_set_ringtone_on_wifi,
													 Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this,
												 R.string.error_could_not_get_selected_item,
												 Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
											 R.string.error_no_playlist,
											 Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
										 getString(R.string.unable_to_set_no_external_storage,
															 getMediaTypeName(ringtoneType)),
										 Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws, so callers must
	 * pass one of them.
	 */
	private String getMediaTypeName(int ringtoneType) {
		String result = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, appends the uri for remote
	 * items, and falls back to the uri alone when there is no title. The result is wrapped in the
	 * listening_to string. For example, title "T", artist "A", album "B" and no year give "T (A,
	 * B)".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String middleText = title + " (";
					if (hasArtist) {
						 middleText = middleText + artist;
						 if (hasAlbum) {
							 middleText = middleText + ", " + album;
						 }
						 if (hasYear) {
							 middleText = middleText + ", " + year;
						 }
					} else if (hasAlbum) {
						middleText = middleText + album;
						 if (hasYear) {
							 middleText = middleText + ", " + year;
						 }
					} else {
						middleText = middleText + year;
					}
					middleText = middleText + ")";
					title = middleText;
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}
				result = title;
			} else {
				// Without a title the uri is used as is; with neither, an empty string is
				// formatted into listening_to.
				String audioUrl = audioItem.uri;
				if (audioUrl != null && audioUrl.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
	}

	// Handle button clicks
	@Override
	public void onClick(View vw) {
		// Play installs the playlist in the service and sends its current index, or 0 without a
		// playlist. Previous and next go to the service only when it plays this playlist;
		// otherwise they just move the playlist's index and redraw the list. Shuffle toggles
		// between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again,
		// with a toast each time.
		if (vw == null) {
			return;
		}
		int videoId = vw.getId();
		if (videoId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Unlike playTrack, auto-resume is left as it is, so Play after Pause may continue
				// where playback stopped.
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEvent();
				getString(R.string.Audio34199_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34199");
			}
		} else if (videoId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (videoId == R.id.stop) {
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (videoId == R.id.prev) {
			// check if we play our playlist
			if (isPlayingOwnPlaylist()) {
				// if yes, we send a mediaplayer previous event
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				// if no, we just move the list backwards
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
		} else if (videoId == R.id.next) {
			// check if we play our playlist
			if (isPlayingOwnPlaylist()) {
				// if yes, we send a mediaplayer next event
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				// if no, we just move the list forward
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (videoId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (videoId == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; it takes no
	 * action on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the manager's results. LOADED and EXPANDED take the manager's current playlist,
	 * reapply the stored modes, reconcile it with the service's playlist, and refresh the list and
	 * indicators. NOT_LOADED falls back to a fresh expansion. An ERROR with status ERROR_EXPANDING
	 * stops refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced. It stays true only with a bound service
				// whose playlist is null or isSameAs the old one, so a service busy with another
				// screen's playlist is left alone.
				boolean notifyServiceOfPlaylistLoad = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					notifyServiceOfPlaylistLoad = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio34199_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null && newPlaylist != null) {
						boolean updateService = true;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepare();
							// When matches fails but isSameAs holds, the current track is carried
							// over: the service's queue index is kept if it still points at the
							// service's current item, otherwise that item is searched in the new
							// playlist by identity, then by uri. A different list leaves the
							// service untouched.
							if (!servicePlaylist.matches(playlist)) {
								if (servicePlaylist.isSameAs(newPlaylist)) {
									// playlists loaded from JSON don't have the playback position;
									// restore it from the service's current track.
									int queueIndex = servicePlaylist.getCurrentIndex();
									int trackIndex = -1;
									// For example, queue index 4 no longer holding the service's
									// current item: the item is looked up, found by uri at 6, and
									// 6 becomes the new playlist's current index.
									if (queueIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(queueIndex), audioService.getCurrentItem())) {
										AudioItem audioItem = audioService.getCurrentItem();
										if (audioItem != null) {
											trackIndex = newPlaylist.indexOf(audioItem);
											if (trackIndex == -1) {
												trackIndex = newPlaylist.indexOfUri(audioItem.uri);
											}
										} else {
											trackIndex = -1;
										}
									} else {
										trackIndex = queueIndex;
									}
									if (newPlaylist.isValidIndex(trackIndex)) {
										newPlaylist.setCurrentIndex(trackIndex);
									}
								} else {
									updateService = false;
								}
							}
							if (updateService) {
								// The new playlist takes over the service's live state, so the
								// list can mark the playing track.
								newPlaylist.playbackState = audioService.getState();
							}
						}
						if (updateService) {
							audioService.setPlaylist(newPlaylist);
							audioService.startPosition = 0;
						}
					}
					updateTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// LOADED saves straight back, writing the modes just applied; EXPANDED skips
					// this because its request already carried SAVE_AFTER_EXPANDING.
					requestPlaylistSave();
					// audioService is non-null here, because the flag can only be true when a
					// service was bound at the start of this call.
					if (notifyServiceOfPlaylistLoad) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingOwnPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
				return;
				
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load asks for a full expansion, whose result comes back as
				// PLAYLIST_EXPANDED.
				requestPlaylistExpand();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean notifyServiceOfPlaylistLoad = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					notifyServiceOfPlaylistLoad = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Audio34199_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null && newPlaylist != null) {
						boolean updateService = true;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepare();
							if (!servicePlaylist.matches(playlist)) {
								if (servicePlaylist.isSameAs(newPlaylist)) {
									// playlists loaded from JSON don't have the playback position;
									// restore it from the service's current track.
									int queueIndex = servicePlaylist.getCurrentIndex();
									int trackIndex = -1;
									if (queueIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(queueIndex), audioService.getCurrentItem())) {
										AudioItem audioItem = audioService.getCurrentItem();
										if (audioItem != null) {
											trackIndex = newPlaylist.indexOf(audioItem);
											if (trackIndex == -1) {
												trackIndex = newPlaylist.indexOfUri(audioItem.uri);
											}
										} else {
											trackIndex = -1;
										}
									} else {
										trackIndex = queueIndex;
									}
									if (newPlaylist.isValidIndex(trackIndex)) {
										newPlaylist.setCurrentIndex(trackIndex);
									}
								} else {
									updateService = false;
								}
							}
							if (updateService) {
								newPlaylist.playbackState = audioService.getState();
							}
						}
						if (updateService) {
							audioService.setPlaylist(newPlaylist);
							audioService.startPosition = 0;
						}
					}
					updateTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (notifyServiceOfPlaylistLoad) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion is over whether or not a playlist came back, so refresh progress ends.
				stopRefresh();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				// The status name must match a PlaylistStatus constant or valueOf throws; load and
				// save errors are ignored.
				PlaylistStatus status = statusText != null ? PlaylistStatus.valueOf(statusText) : null;
				if (status != null) {
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefresh();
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
	 * Ignores everything unless the service plays this activity's playlist. STATE_CHANGED switches
	 * the buttons and the time blink, resets seek bar and time on Stopped or Preparing, then
	 * redraws the list. POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED and
	 * ERROR set the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingOwnPlaylist()) return;
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw NullPointerException, and an unknown
				// name IllegalArgumentException.
				switch (PlaybackState.valueOf(stateName)) {
					case Playing:
						refreshPlayerUi();
						setPlayButtonVisible(true);
						startTimeBlink();
						break;
					case Paused:
						// Paused shows the play button and starts the elapsed-time blink.
						setPlayButtonVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonVisible(false);
						startTimeBlink();
						// On stop, a real track title is blanked, while the no-track text stays in
						// place.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonVisible(true);
						startTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				int position;
				// Positions are ignored until refreshPlayerUi or the Stopped case has found the
				// seek bar.
				if (seekBar != null) {
					position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no-track text. While stopped, a new text is shown only
				// if the title line holds nothing or the no-track text; otherwise the title is
				// blanked.
				if (nowPlayingStr == null || nowPlayingStr.length() == 0) {
						nowPlayingStr = getString(R.string.no_track);
				} else if (audioService != null
									 && audioService.getState() == PlaybackState.Stopped) {
					if (statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
					} else {
						nowPlayingStr = "";
					}
				}
				setTrackTitle(nowPlayingStr);
				
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private TextView trackTitleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private boolean timeVisible = false;
	/**
	 * Created with the activity on the UI thread, so its posts run there; showTrackInfo and
	 * onPrepareDialog use it to reach the UI from task callbacks.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Polls the service once a second while it plays. A position of -1 is shown as 0:00, and the
	 * runnable reposts itself only while isPlaying holds, so it ends after a pause or stop. It
	 * does nothing once the seek bar has been dropped.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
				return;
			}
		}
	};

	/**
	 * statusText is updated even when no title view exists, so later comparisons with the no-track
	 * text see the latest value.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Taken from the binder in onServiceConnected. It stays set after onServiceDisconnected and is
	 * cleared only in onDestroy, so serviceBound, not this field, tells whether a binding is live.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;

	/**
	 * The list shown. onServiceConnected may replace it with the service's own instance, and
	 * PlaylistManagerReceiver with the manager's, so other code must not hold an old reference.
	 */
	private Playlist playlist;

	/**
	 * Once bound, refreshes the controls, then reconciles playlists. If the service holds a
	 * non-empty playlist that isSameAs this one, the activity adopts the service's instance, so
	 * both share index and order; otherwise it installs its own playlist in the service. One
	 * pending auto-play then runs, with autoPlayTrack under the same stopped-or-paused-elsewhere
	 * rule as updateTrackList.
	 */
	private ServiceConnection playerConnection = new ServiceConnection(){
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				refreshPlayerUi();
				if (audioService != null) {
					if (isPlayingOwnPlaylist()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							PlaylistAdapter audioListAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
							if (audioListAdapter != null) {
								audioListAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() ||
								(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				updateShuffleIndicator(getPlaylistMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
	};

	/**
	 * On connection it selects audio_cache.dat, calls loadForMerge with this screen's
	 * Audio34199_cache.dat, and starts a scan so list rows reflect the cache. On disconnection
	 * cacheSession is cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio34199_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Update UI List depending on player service status
	 */
	private void refreshPlayerUi() {
		// The seek bar is looked up again each call, since onStop drops it. Without a service
		// playing this playlist, every control is reset to the no-track state. Otherwise the seek
		// bar range is the track duration and the title is set only if no real title shows. Times
		// show -1 as 0:00, and a progress poll starts while playing. User drags seek only when the
		// own playlist is playing.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingOwnPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The service's title replaces the line only when nothing real is showing, so an error
			// message set by the receiver is kept.
			if (trackTitleView == null
				|| statusText == null
				|| statusText.equals(getString(R.string.no_track))) {
				String nowPlayingText = audioService.getNowPlayingText();
				setTrackTitle(nowPlayingText);
			}
			int position = audioService.getCurrentPosition();
			int duration;
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				position = 0;
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(TimeFormatter.format(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingOwnPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// do nothing
				}
			});

		// play button replaced by pause button while music is playing
		setPlayButtonVisible(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load the JSON file with the given maximum age; PlaylistManagerReceiver
	 * handles the LOADED and NOT_LOADED results.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.action.LOAD",
																	 null,
																	 this,
																	 Audio34199_PlaylistManager.class);

		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34199_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The playlist to save is handed over through the manager's static setCurrentPlaylist, so it
	 * must be set before the SAVE intent is started.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34199.PlaylistManager.action.SAVE",
															 null,
															 this,
															 Audio34199_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34199_playlist.json");
		Audio34199_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists, and clears the pending flag.
	 */
	private void startRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		}
		// the menu is not ready yet; start once it is created
		startProgressWhenReady = true;
	}

	private void stopRefresh() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The argument means playing. The pause button shows only when it is true and the service
	 * plays this playlist; otherwise the play button shows. When both buttons exist, exactly one
	 * is visible.
	 */
	private void setPlayButtonVisible(boolean visible) {
		boolean playOwnPlaylist = false;
		if (visible && isPlayingOwnPlaylist()) {
			playOwnPlaylist = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playOwnPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playOwnPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the icon with primaryColor and keeps its image; any other mode resets the
	 * image and tints it with secondaryColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shufflePlaybackMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shufflePlaybackMode) {
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon,
	 * tinted primary when active and secondary when off.
	 */
	private void updateRepeatIndicator(RepeatMode repeatPlaybackMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatPlaybackMode) {
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one already made instead of
	 * creating another.
	 */
	private Toast toast = null;
	private PlayerType playerType = PlayerType.STREAM;

	private void showToast(String toastText) {
		if (toastText == null || toastText.length() <= 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastText);
			toast.show();
		}
	}

	/**
	 * Stops the blink timer and makes the elapsed time visible. It needs currentTimeView, which
	 * setCurrentTime looks up first; the paused paths start blinking through blinkTimer.start
	 * directly.
	 */
	private void startTimeBlink() {
		if (blinkTimer == null || currentTimeView == null) {
			return;
		}
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private int lastRotation = -1;
	private TrackInfoLoader cacheSession;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		// Called from updateTrackList and cacheConnection, so each playlist change and each new
		// cache binding triggers a rescan. With no cache service bound nothing starts.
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
	 * Walks the activity's playlist in the background and brings each cache entry in line with the
	 * files and the player. A cached flag is cleared when its file is missing or caching is off,
	 * and a DOWNLOADED entry becomes cached or is reset to NONE. Queued entries download when
	 * auto-download is on, and PLAYING or STREAMING marks move off tracks that no longer play. It
	 * returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio34199 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean refreshList = false;
			Playlist playlist = activity.playlist;
			if (playlist == null || activity.audioCacheService == null) {
				return new Boolean(refreshList);
			}
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean cachePreviews = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				boolean playingOwnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When another playlist plays, the current item is AudioItem.empty(), and
				// isCurrentItem is only acted on together with playingOwnPlaylist.
				AudioItem currentItem = playingOwnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int len = activity.playlist.size();
				for (int i = 0; i < len && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String audioUrl = audioItem.uri;
					boolean isCurrentItem = audioItem.isSameAs(currentItem);
					if (activity.audioCacheService.hasEntry(audioUrl)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
						if (cacheItem.cached) {
							boolean previewExists = false;
						
							// A file counts as present only with caching enabled, a non-empty file
							// name, and an existing file at the service's path for the uri.
							if (cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(audioUrl))).exists()) {
								previewExists = true;
							}
							if (!previewExists) {
								activity.audioCacheService.setInCache(audioUrl,
																						 false);
								refreshList = true;
							}
						} else if (cacheItem.state ==
											 CacheItem.CacheState.DOWNLOADED) {
							boolean fileExists = false;
							if (cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(audioUrl))).exists()) {
								fileExists = true;
							}
							if (fileExists) {
								activity.audioCacheService.setInCache(audioUrl,
																						 true);
							} else {
								activity.audioCacheService.setState(audioUrl,
																						 CacheItem.CacheState.NONE);
							}
							refreshList = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						if (cachePreviews &&
								state == CacheItem.CacheState.QUEUED) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								activity.audioCacheService.download(audioItem.uri,
																						 false);
							}
						} else if (state == CacheItem.CacheState.PLAYING ||
											 state == CacheItem.CacheState.STREAMING) {
							// A PLAYING or STREAMING mark on a track that is not the current one
							// of this playlist is reset to STOPPED.
							if (!playingOwnPlaylist || !isCurrentItem) {
								activity.audioCacheService.setState(audioUrl,
																						 CacheItem.CacheState.STOPPED);
								refreshList = true;
							}
						}
					}
					// The current track's mark follows the player: STREAMING or PLAYING while
					// playing, PAUSED while paused. A stopped player leaves it unchanged.
					if (playingOwnPlaylist && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setState(audioUrl,
																						 CacheItem.CacheState.STREAMING);
								refreshList = true;
							} else {
								activity.audioCacheService.setState(audioUrl,
																						 CacheItem.CacheState.PLAYING);
								refreshList = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setState(audioUrl,
																					 CacheItem.CacheState.PAUSED);
							refreshList = true;
						}
					}
				}
			} else {
				// Without a service only the file checks run; queue and playback marks are left as
				// they are.
				int len = activity.playlist.size();
				for (int i = 0; i < len && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null) {
						continue;
					}
					String audioUrl = audioItem.uri;
					if (activity.audioCacheService.hasEntry(audioUrl)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
						boolean fileExists = false;
						if (cacheItem.cached) {
							if (cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(audioUrl))).exists()) {
								fileExists = true;
							}
							// An existing cached file needs no change, so the rest of this entry's
							// checks are skipped.
							if (fileExists) {
								continue;
							}
							activity.audioCacheService.setInCache(audioUrl, false);
							refreshList = true;
						} else if (cacheItem.state ==
											 CacheItem.CacheState.DOWNLOADED) {
							if (cacheEnabled && (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(audioUrl))).exists()) {
								fileExists = true;
							}
							if (fileExists) {
								activity.audioCacheService.setInCache(audioUrl, true);
							} else {
								activity.audioCacheService.setState(audioUrl,
																						 CacheItem.CacheState.NONE);
							}
							refreshList = true;
						}
					}
				}
			}
			return new Boolean(refreshList);
		}

		@Override
		protected void onPostExecute(Object refreshListObj) {
			Boolean refreshListVal = (Boolean)refreshListObj;
			// The list is redrawn only when the scan changed some entry and was not cancelled.
			if (!isCancelled() && refreshListVal) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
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
