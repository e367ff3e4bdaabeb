/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a started and bound AudioCacheService keeps track of downloaded copies.
 * onCreate builds the playlist at once from resource arrays, or for an expandable playlist asks
 * Audio34198_PlaylistManager to load or expand a saved JSON file. The finished playlist arrives
 * later in a local broadcast and replaces the playlist field. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these. The service's state
 * broadcasts drive the seek bar, time labels, title and play/pause buttons, and the shuffle and
 * repeat modes are stored in shared preferences and applied to both the local and the service
 * playlist.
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
 * Acts as the click listener for the playback buttons and as both callbacks of PlaylistAdapter,
 * which receives this activity three times when the adapter is first created.
 */
public class Audio34198 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
		{

	private static boolean firstRun = true;

	/**
	 * Static, so one helper is shared by every instance of this activity; isHelperEnabled queries
	 * it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() { return getString(R.string.Audio34198_activity_title); }

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched before anything else because onStart registers all three receivers with it and
		// onStop unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up our music controls first, if we have them.
		setActivityTitle(R.string.Audio34198_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The fields are null on a new instance, so these lookups always run here;
		// updatePlayPauseButtons repeats the same lazy lookup in case a later call finds them
		// missing.
		if (playButton == null ) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null ) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// These four buttons are not kept in fields; onClick tells them apart by view id.
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Initialize the RecyclerView for the playlist.
		recyclerView = findViewById(R.id.recycler);
		// Used without a null check, so audio_main must contain the recycler view. Fixed size
		// means item changes do not resize the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore any saved state.
		boolean getTrackInfo = false;
		// The keys mirror onSaveInstanceState. A restored trackInfoItem means a track info fetch
		// was still pending, so getTrackInfo later forces a playlist refresh with a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle stores the text in statusText again and also writes it into the title
			// view, which it looks up because trackTitleView is still null.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start once both the playlist and the service are ready; -1 means
			// none. refreshPlaylistView or onServiceConnected, whichever finds both first,
			// consumes it and resets it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// Load the playlist
		if (!Audio34198_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decides from the track types and files whether the manager service must build the
			// playlist; an expandable playlist stays null here and arrives later through
			// PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio34198_track_types, R.array.Audio34198_track_files);
			if (playlistExpandable) {
				// Set this so loadPlaylist can change it as needed.
				needRefreshAction = true;
				long maxAgeMillis;
				if (showingTrackInfo || getTrackInfo) {
					// Automatically start refreshing the playlist.
					maxAgeMillis = 0;
				} else {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day and fits in an int
					// before widening to long. It travels in the load intent as the max age extra.
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// We don't need to expand the playlist, so just create
				// one for this activity.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same path and, below, the same class-name id that expandPlaylist uses, so both
				// routes label the playlist alike.
				expander.path = "Audio34198/playlist_254216_214224_34198";
				Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Audio34198_track_files,
					R.array.Audio34198_track_titles, R.array.Audio34198_track_descriptions,
					R.array.Audio34198_track_types);
				resources.loadMode = Playlist.LoadMode.AUTOMATIC;
				resources.shuffleMode = getShuffleMode();
				resources.repeatMode = getRepeatMode();
				resources.id = getClass().getName();
				// Built synchronously, so the list shows at once. audioService is still null on a
				// fresh instance because binding starts in onStart, so any autoplay waits for
				// onServiceConnected.
				playlist = resources.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is still working from an earlier request, so no new one is sent. On a
			// restore, the saved flags are kept instead of being recomputed.
			if (savedInstanceState == null) {
				// Redetermine if we have a playlist that may need expanded.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio34198_track_types, R.array.Audio34198_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The options menu does not exist yet, so this only sets startProgressWhenReady, and
			// onCreateOptionsMenu starts the spinner later.
			if (Audio34198_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set an initial tint color for the views that are affected by
		// theme color, until such time that they are set/tinted by data.
		applyThemeColor(Color.WHITE);
	}

	/**
	 * Color.WHITE is not applied as white: it asks for the toolbar theme's text color. If no
	 * toolbar theme is set, themeColor keeps its previous value, which is the field initializer on
	 * the first call. Any other color is used as given.
	 */
	private void applyThemeColor(int color) {
		if (color == Color.WHITE) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			themeColor = color;
		}
		// tintColor starts as the active color and becomes the theme's inactive variant only when
		// a toolbar theme exists; shuffle and repeat use it to show that they are off.
		tintColor = themeColor;
		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), themeColor);
		}

		// Set some initial color values.
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(themeColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(themeColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat take the inactive tint here, and updateShuffleIcon and
		// updateRepeatIcon later recolor them from the actual modes.
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(themeColor);
		}
	}

	@Override
	protected final void applyColors(int backgroundColor, int primaryTextColor) {
		// A white background is ignored, so backgroundColor and the control bar keep their
		// previous color. If the music controls view is present, it must be a LinearLayout because
		// of the cast.
		if (backgroundColor != Color.WHITE) {
			this.backgroundColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColor(primaryTextColor);
	}

	/**
	 * Always returns "audio_event", because "Audio".toLowerCase() gives "audio".
	 */
	static private String getEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind and start the service
		if (!serviceBound && !bindRequested) {
			// Set before bindService so that neither a second onStart nor playTrack issues a
			// duplicate bind while the connection callback is pending. onStop clears it together
			// with serviceBound.
			bindRequested = true;
			Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
				Audio34198.this, AudioService.class);
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection,
				Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		// Each onStart binds the cache service again, and onStop unbinds it unconditionally, so
		// these two calls must stay paired.
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

		// onStop unregisters the receiver and nulls it, so each start registers a new one and no
		// receiver is ever registered twice.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refresh the playback UI.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Runs only for expandable playlists. EXPANDED status sends a fresh expand request and
		// returns before the load; SAVED reloads the file with the one-day max age; any other
		// status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio34198_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the scroll position and the playback state so that refreshPlaylistView can scroll
		// back after the activity is recreated.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving or expanding. savePlaylist hands the current
		// playlist to the manager's static slot before starting it.
		if (playlistExpandable) {
			if (!Audio34198_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelled before the services are unbound. startPlaylistCacheTask starts a fresh scan
		// when the cache service connects again.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when the bind is pending as well as when it has completed, because bindService
		// has already registered the connection.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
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

		// Dropping these references makes the next refreshPlaybackUi and setTrackTitle look the
		// views up again, and a null trackTitleView also makes refreshPlaybackUi re-read the title
		// from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The saved instance state was written earlier, so a pending fetch recorded there survives
		// this cleanup and is retried after recreation.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending; showTrackInfo clears trackInfoItem, so a fetch that
		// already finished is not repeated on restore.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset can only be read from the live dialog view. When the dialog is not
		// showing, the key is left out and onCreate restores the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty shell playlist with the same path, modes and id as the resource route, and
	 * places it in the manager's static slot before startService. The manager answers with
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		// Load and create the playlist.
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio34198_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio34198/playlist_254216_214224_34198";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio34198_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34198_track_files);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34198_track_titles);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34198_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34198_track_types);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34198_playlist.json");
		// Asks the manager to write the expanded playlist to Audio34198_playlist.json, the same
		// file that loadPlaylist and savePlaylist name.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, and later calls only swap its data. Each call then
	 * restarts the cache scan, restores the saved scroll index, and handles any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio34198));
		} else {
			// Refresh the adapter with the playlist data.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		// Restore the scroll position, if available.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// listIndex is the first fully visible row saved by savePlaylistState. It defaults to 0
		// when nothing has been saved.
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Autoplay starts only when the service is stopped, or paused on a different playlist. For
		// example, with AutoPlayTrack 3 while the service plays another list, nothing starts, but
		// the request is still consumed and reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistWasPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistWasPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean playlistWasPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !playlistWasPlaying)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio34198_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34198");
	}

	/**
	 * Moves the local current index first. Playback starts only when the adapter returns an item
	 * for the position and the service reference is set; otherwise only the local index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Uses recyclerView without a null check, so refreshPlaylistView must have run before
		// this.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				Audio34198.this, audioService.getClass());

			// Figure out which track
			playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);

			startService(playIntent);

			trackTitleView = null;

			// audioService stays set after onServiceDisconnected, so serviceBound can be false
			// here. In that case the activity binds again, and the connection callback refreshes
			// the UI in place of refreshPlaybackUi.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
	 * which holds the scroll index and the player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist, the icon and the preferences, in that
	 * order. commit writes synchronously. The menu passes a null message, so no toast is shown for
	 * it.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Entering SHUFFLE reshuffles the local playlist at once. The service playlist is reshuffled
	 * only when a local playlist exists and the service copy does not match it; with no local
	 * playlist, the condition reduces to !(true) and the service copy keeps its order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE &&
				!(playlist != null ? servicePlaylist.matches(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored name with a default of OFF. The fallback chain of playlist, then service,
	 * then OFF applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
			// RepeatMode constant; setRepeatMode only ever writes name().
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Records the first fully visible row, the playback state and the current track index in the
	 * activity's own preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// Save the scroll position
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
			// list, and is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Runs after onCreate, which is why startRefreshAnimation may only have set a flag earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		MenuItem menuItem;
		// displayRotationFlag is initialized true and nothing in this class assigns it, so the
		// share item is kept and shown as an action with its own icon.
		mi.inflate(R.menu.audio_list_options_menu, menu);
		// Remove irrelevant menu items
		if (displayRotationFlag) {
			menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is kept so that startRefreshAnimation and stopRefreshAnimation can
		// expand or collapse its action view. A spinner requested before the menu existed is
		// started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands off to the base class's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(mi, menu);
	}

	/**
	 * Runs each time the menu opens and checks the radio items that match the modes stored in
	 * preferences, so they stay correct after the toolbar buttons change them.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuTagId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(menuTagId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuTagId;
				switch (repeatMode) {
					case OFF:
						menuTagId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuTagId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuTagId = R.id.repeat_mode_all;
						break;
					default:
						menuTagId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(menuTagId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A false value falls through to the superclass. The shuffle items set the mode and then
		// still pass the event on, and the repeat items pass it on only when there is no playlist
		// to change.
		boolean itemHandled = true;

		switch (item.getItemId()) {
			// Always just shows the no_current_track message.
			case R.id.goto_current_track:
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				break;
			// Only the mode is set; the message is null, so setShuffleMode shows no toast.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					itemHandled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					itemHandled = false;
				}
				break;
			// Saves the scroll position first so that it survives the list being rebuilt, then
			// sends the expand request and starts the spinner. The two analytics calls differ only
			// in their label.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio34198_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio34198");
				Analytics.trackEvent("Audio", "Refresh", null);
				break;
			// Text comes first from the service's now-playing text, skipped when it equals the
			// no_track string, followed by the URI of a remote item. Otherwise it comes from the
			// local playlist's current item. When both routes are unavailable or give nothing, a
			// label from TrackLabels for selectedIndex is used.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String s = audioService.getNowPlayingText();
					if (s != null && s.length() > 0 &&
						!s.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, s);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}
				// For example, a service with a track whose text is no_track and whose item is not
				// remote leaves shareText empty, and the TrackLabels fallback applies.
				if (shareText.length() == 0) {
					String recommended = TrackLabels.getLabel(this, selectedIndex);
					shareText = getString(R.string.listening_to, recommended);
				}
				Intent action = new Intent(Intent.ACTION_SEND);
				action.setType("text/plain");
				action.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(action);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						Audio34198.this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				itemHandled = false;
				break;
		}

		return itemHandled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Most UI updates and every broadcast reaction are gated on this: a bound service whose
	 * playlist isSameAs the local one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Each entry's item id is the row position and its group id selects the action;
	 * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
	 * sound, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry also requires telephony; ringtoneEnabled, notificationSoundEnabled
			// and alarmSoundEnabled all start false.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			// The last argument tells the adapter whether this row is the track the service is
			// currently on.
			PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position, and -1 goes straight to the superclass.
		final int trackIndex = menuItem.getItemId();
		if (trackIndex != -1) {
			Intent intent;
			AudioItem item;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				// Groups 1 to 3 first need the write-settings permission, which comes back through
				// onActivityResult with request code 50, and then the storage permission; the
				// group number doubles as the permission request code.
				case 1:
					if (!ringtoneEnabled) {
						break;
					}
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, trackIndex);
					} else {
						ensureStoragePermission(1, trackIndex);
					}
					break;
				case 2:
					if (!notificationSoundEnabled) {
						break;
					}
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, trackIndex);
					} else {
						ensureStoragePermission(2, trackIndex);
					}
					break;
				case 3:
					if (!alarmSoundEnabled) {
						break;
					}
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, trackIndex);
					} else {
						ensureStoragePermission(3, trackIndex);
					}
					break;
				// Shares the selected row rather than the current track; a missing playlist or
				// item shows an error toast and no share sheet opens.
				case 4:
					if (!shareEnabled) {
						break;
					}
					intent = null;
					if(playlist != null) {
						item = playlist.getItem(trackIndex);
						if(item != null) {
							String shareText = buildShareText(item);
							if(shareText.length() == 0) {
								int chosenTitleIndex = selectedIndex;
								String recommended = TrackLabels.getLabel(this, chosenTitleIndex);
								shareText = getString(R.string.listening_to, recommended);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						String message = getString(R.string.error_no_playlist);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					if( intent != null) {
						startActivity(intent);
					}
					break;
				// Download and then play. A live stream, a non-downloadable item, or a missing
				// item or playlist does nothing.
				case 11:
					if (playlist == null) {
						break;
					}
					item = playlist.getItem(trackIndex);
					if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
						break;
					}
					// Each PendingIntent gets its own request code from RequestCodes.next, so the
					// play intent and the nested load intent stay separate entries.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
						this, AudioService.class);
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
						Audio34198_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
					}
					// The nested PendingIntent carries a load of Audio34198_playlist.json along
					// with the play request, next to the playlist id and manager prefix extras.
					Intent loadIntent = Audio34198_PlaylistManager.createLoadIntent(this, "Audio34198_playlist.json");
					playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent resultIntent = PendingIntent.getService(this, requestCode,
						playIntent, PendingIntent.FLAG_IMMUTABLE);
					// When bound, the cache service is called directly; otherwise the same request
					// goes out as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
					// attached.
					if (resultIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, resultIntent);
						} else {
							intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", resultIntent);
							startService(intent);
						}
						getEventName();
						getString(R.string.Audio34198_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio34198");
					} else {
						String message = getString(R.string.error_unable_to_start_audio_service);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					break;
				// Download only, with the same eligibility checks as group 11 and the same
				// fallback to a DOWNLOAD intent, here with AUTOPLAY false.
				case 12:
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri, false);
							} else {
								intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				case 13:
					if (playlist != null && cacheService != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Groups 14 and 15 behave identically: play the row and log the event.
				case 14:
					playTrack(trackIndex);
					getEventName();
					getString(R.string.Audio34198_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio34198");
					break;
				case 15:
					playTrack(trackIndex);
					getEventName();
					getString(R.string.Audio34198_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio34198");
					break;
				// Pause and stop act only when the row is the current track of a service that
				// plays this playlist, so a menu on another row sends nothing.
				case 16:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null,
							Audio34198.this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null,
							Audio34198.this, audioService.getClass());
						startService(intent);
					}
					break;
				// Restart from zero. For the current track, playback seeks to 0 and the stored
				// progress is reset; for any other row only the stored progress is reset, which
				// needs the cache service. The list is redrawn only when one of these ran.
				case 18:
					boolean updatedInfo = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							updatedInfo = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							updatedInfo = true;
						}
						if (updatedInfo) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy, through the bound service or else through a DELETE
				// intent.
				case 19:
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.uri);
							} else {
								intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					switch (groupId) {
						// Stores the item and shows the progress dialog; onPrepareDialog for that
						// dialog starts the actual fetch.
						case 6:
							if (playlist != null) {
								item = playlist.getItem(trackIndex);
								if (item != null) {
									item.type.isLiveStream();
									trackInfoItem = item;
									showDialog(DIALOG_TRACK_INFO_PROGRESS);
								}
							}
							break;
						default:
							return super.onContextItemSelected(menuItem);
					}
			}
			// Every group handled above, including ones that ended early through break, reports
			// the item as handled; only an unknown group reaches the superclass.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Stores the request code and track in fields because the answer may come later from the
	 * rationale dialog or from onRequestPermissionsResult.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Denied but with a rationale to show: the request is repeated only after OK, and Cancel,
		// the negative button or back-dismissal clear the pending values.
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; after the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio34198.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission has already been granted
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
			}
			// When the permission is already granted, the sound is set at once and nothing stays
			// pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves both buttons, which is why callers switch on the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogButtonListener,
								   DialogInterface.OnCancelListener dialogCancelListener) {
		// 1. Instantiate a dialog builder with its constructor
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// 2. Chain together various setter methods to set the dialog characteristics
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, dialogButtonListener)
			.setNegativeButton(android.R.string.cancel, dialogButtonListener)
			.setOnCancelListener(dialogCancelListener);
		// 3. Get the dialog from the builder
		Dialog dialog = builder.create();
		// 4. Show the dialog
		dialog.show();
	}

	/**
	 * Request codes 1 to 3 match the context menu groups. A cancelled request delivers empty
	 * arrays and sets nothing. The pending values are cleared afterwards in every case, the
	 * default one included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending values are cleared here after every result, the granted ones included.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The pending values survive the trip to the system settings screen; onActivityResult reads
	 * them when request 50 returns.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens this package's write-settings page; its result returns with
						// request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Below API 23 (M) there is no runtime check for this permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Clears the task and item first, so a state save after this no longer records a pending
	 * fetch. The dialog work is posted because the Handler runs on the thread that created the
	 * activity.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		// Show the track info dialog.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					// ShoutcastMetadata.empty() is compared by reference. It and null both mean no
					// stream metadata, so only the item title is shown.
					if (metadata == null || metadata == ShoutcastMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Title plus station name
						String lineSeparator = System.getProperty("line.separator");
						// With item title A and song title B, the text becomes A, two line
						// separators, then B. An empty song title leaves just A.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Online status, listeners, bit rate
						trackInfoShoutcast = getString((metadata.status != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are always cleared, so onPrepareDialog hides those
					// three sections for every item shown through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO2);
					// The analytics label records whether the URL differs from the last one stored
					// as bad.
					if (isNewTrackInfoHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * A null URL counts as not new. lastBadHtml is restored from the saved state under the
	 * LastBad7Html key.
	 */
	private boolean isNewTrackInfoHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Managed dialogs are created once per id and reused, and onPrepareDialog fills them on each
	 * showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The view is inflated once and kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach it. OK and back-cancel both clear showingTrackInfo, so
			// a closed dialog is not reopened after a restore.
			case DIALOG_TRACK_INFO2:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;

			// Cancelling removes the dialog only when a fetch was running, after cancelling it and
			// clearing the pending item.
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO2:
				// Filled only while showingTrackInfo is set. Artist, album, year, stream info and
				// description each show their heading, rule and text together when non-empty and
				// hide all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							String s = getString(R.string.track_has_no_title);
							titleText.setText(s);
						}
					}

					// The same visibility pattern repeats for the album, year, stream and
					// description sections below.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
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
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
							// Posted so that the saved offset is applied after the new description
							// text has been laid out.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				// Preparing the progress dialog starts the fetch. Streams use MetadataFetchTask
				// unless the URL was last marked bad, assets are read through a file descriptor,
				// and anything else is fetched remotely.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String url = item.uri;
						if (isNewTrackInfoHtml(url)) {
							trackInfoItem = item;
							TrackInfoLoader.ResultListener streamListener = new Audio34198TrackDownloadListener(this, item);
							final MetadataFetchTask task = new MetadataFetchTask(streamListener);
							// The task reference is kept so that onDestroy and the progress
							// dialog's cancel can stop it.
							trackInfoTask = task;
							task.execute(new String[]{url});
						} else {
							// A URL equal to lastBadHtml skips the fetch, and the empty metadata
							// makes showTrackInfo show only the item title.
							showTrackInfo(item, ShoutcastMetadata.empty());
						}
					} else {
						trackInfoItem = item;
						MetadataCallback infoListener = new Audio34198TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoListener);
							trackInfoTask = task;
							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty folder is prefixed: folder "audio" and uri "a.mp3"
								// give "audio/a.mp3". With a null or empty folder, the uri is used
								// as is.
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
								task.execute(new AssetFileDescriptor[]{
									getAssets().openFd(path)
								});
							} catch (IOException e) {
								// Opening the descriptor failed, so the task never ran. The
								// pending state is cleared and the error task is posted to the
								// handler.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio34198TrackInfoErrorTask(this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(infoListener);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Reached when the dialog is prepared with no pending item.
					if (handler != null) {
						handler.post(new Audio34198TrackInfoFailedTask(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * Request 50 returns from the write-settings screen. If the permission is now granted, the
	 * flow moves on to the storage permission with the pending values; otherwise they are cleared.
	 * Every result is then passed to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index and a non-stream item,
	 * and shows a toast at the first that fails. SetRingtoneService receives the item, the
	 * playlist folder and the sound type.
	 */
	private void setTrackAsSound(int trackIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(item != null) {
					if (!item.type.isLiveStream()) {
						boolean hasPhone = hasPhoneService();
						// Notification and alarm sounds are allowed without telephony; only a
						// ringtone needs it.
						if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							String s = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						String soundType = getSoundTypeName(type);
						String s = getString(R.string.unable_to_set_live_stream, soundType);
						Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					String s = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				String s = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			String soundType = getSoundTypeName(type);
			String s = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast toast = Toast.makeText(this, s, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu are valid; any other value
	 * throws.
	 */
	private String getSoundTypeName(int type) {
		String soundTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	/**
	 * Worked cases: title T with album A and year Y gives "T (A, Y)"; only artist R gives "T (R)";
	 * no extras gives "T". A remote item adds a space and its URI, and with no title the URI alone
	 * is used, or nothing.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				boolean hasAlbum = (album != null && album.length() > 0);
				String artist = item.artist;
				boolean hasArtist = (artist != null && artist.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// (album, artist, year)
					shareText = title + " (";
					if (hasAlbum) {
						shareText += album;
						if (hasArtist) {
							shareText += ", " + artist;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasArtist) {
						shareText += artist;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				} else {
					// (title)
					shareText = title;
				}
				// Remote items get their URI appended so the shared text points at the stream or
				// file.
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					// Include the URL
					shareText += item.uri;
				}
			} else {
				// (url)
				String url = item.uri;
				if (url != null && url.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		// Every result, even an empty one, is wrapped in the listening_to format.
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	//---------------------------------------------------------------------------
	// Playback controls
	@Override
	public void onClick(View v) {
		//respond to clicks
		if (v == null) {
			return;
		}

		// Dispatches on view id. Play hands the local playlist to the service and plays its
		// current index, or 0 with no playlist, without the setAutoResume call that playTrack
		// makes.
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Audio34198.this, audioService.getClass());

				// Figure out which track
				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);

				playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				startService(playIntent);

				getEventName();
				getString(R.string.Audio34198_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio34198");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
					Audio34198.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
					Audio34198.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// With the service on this playlist, the service moves the track. Otherwise only the
			// local index moves and the rows are redrawn, with no sound.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
					Audio34198.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String noPlaylist = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
					Audio34198.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				String noPlaylist = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Cycle through modes
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Toggles between the two shuffle modes and shows a toast naming the new one.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycle through modes
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
			}
		}
	}

	//---------------------------------------------------------------------------
	// Helper functions

	private void startRefreshAnimation() {
		// The menu item may not exist yet; the flag defers the spinner to onCreateOptionsMenu and
		// is also saved in the instance state.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call. The controls are live only while the service plays
	 * this playlist; otherwise every control is reset to the idle state and the rows are redrawn.
	 */
	private void refreshPlaybackUi() {
		// Toggle the visible play and pause button (they're in the same spot).
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is re-read from the service only when the view was dropped, no
					// text is set, or the text is the no_track string, so a title set from a
					// broadcast is kept.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int newPosition = audioService.getCurrentPosition();
					// A position of -1 from the service shows as progress 0 and "0:00".
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					} else {
						seekBar.setProgress(0);
						String s = "0:00";
						setCurrentTimeText(s);
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second polling loop in progressUpdater, which posts itself
					// again while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Replaced on each refresh. Only drags by the user seek, and only while the
				// service is on this playlist; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The idle branch also needs the recycler view to exist, since it redraws the rows
				// without a null check.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				String time = "0:00";
				setCurrentTimeText(time);

				time = "0:00";
				setTotalTimeText(time);

				time = getString(R.string.no_track);
				setTrackTitle(time);

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver turns into an expand request.
	 */
	private void loadPlaylist(long maxAge) {
		// Load and create the playlist.
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.action.LOAD", null,
			this, Audio34198_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34198_playlist.json");
		// maxAge is 0 or one day (86,400,000 ms) as chosen in onCreate and onRestart.
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.action.SAVE", null,
			this, Audio34198_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34198_playlist.json");
		// Uses the same static slot that expandPlaylist fills and that the receiver reads back, so
		// the playlist is put there before the service starts.
		Audio34198_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Pause shows only when playing on this playlist. The two buttons share one spot, so when both
	 * views exist exactly one is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playActive = isPlaying;
		if (playActive) {
			playActive = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the drawable and use the inactive tint; SHUFFLE keeps
	 * the current drawable and uses the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable
	 * and differ only in color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this filter, so the displayed color
					// is themeColor.
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast object is kept and its text replaced, so quick mode changes update the same toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Empty or null messages never reach this point, which is why setRepeatMode and
			// setShuffleMode can pass null.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The text views are looked up once and cached; onStop drops trackTitleView but not these two.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// comparisons still see the latest text.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Forces the time label visible because the blink may have left it invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// True when the cached file at the given path is present on disk.
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getPath(path)).exists();
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign the playlist field before calling, so playlist and newPlaylist are
		// the same object here. With no service playlist, the new list is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match and is not the same playlist either, the
				// method returns early and the service keeps its other list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if that row really holds the
					// service's current item; otherwise the item is searched in the new list,
					// first as an item and then by URI. A search that finds nothing leaves the new
					// list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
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
				// Copies the live playback state so the rebuilt list reports what the service is
				// actually doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Both icons follow the modes stored in preferences rather than the playlist fields.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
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
	protected void onUserLeaveHint() {}

	/**
	 * Connection for the playback service. It refreshes the controls, then either adopts the
	 * service's copy of this playlist or gives the service this one if the service has none, and
	 * finally handles autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			ComponentName name,
			IBinder service) {

			// The binder must be a ServiceBinder; serviceRef.get() may yield null, which the later
			// checks allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update the playback controls.
			refreshPlaybackUi();

			if (audioService != null &&
				isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused
					&& blinkTimer != null) {
					blinkTimer.stop();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a different, non-empty playlist is left alone: the local list
				// is neither replaced nor handed over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// The service already has a copy of this playlist; use it so that
						// its playlist state is kept.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// The same rule as in refreshPlaylistView: start only when stopped, or paused on
				// another playlist; the request is consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					// Unlike the autoPlayTrack branch, this plays track 0 without checking the
					// service state.
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference, which playTrack uses to
			// rebind.
			serviceBound = false;
		}
	};

	/**
	 * The cache connection selects the cache named "audio_cache.dat", calls loadForMerge with this
	 * activity's own file, and then starts a cache scan.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
			ComponentName name,
			IBinder service) {

			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache must be selected before loadForMerge and the scan, which both act on the
			// cache service.
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio34198_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Receives playback broadcasts from the service, but ignores all of them while the service is
	 * on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// The playlist check comes before any action test, so even error broadcasts about
			// another playlist are dropped.
			String action = intent.getAction();

			// See if this is a broadcast relevant to the current playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				// Update the UI to match the new service state
				String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped resets the seek bar and time and clears the title to an empty
					// string, unless it already shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						String tempTime = "0:00";
						setCurrentTimeText(tempTime);

						updatePlayPauseButtons(false);

						stopBlinking();

						// The title is cleared only when it shows something other than no_track,
						// so the no_track text itself stays in place.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button and the incoming title, with the
					// time at zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						tempTime = "0:00";
						setCurrentTimeText(tempTime);
						break;
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Skipped while seekBar is null, which holds after onStop until the next
				// refreshPlaybackUi.
				if (seekBar != null) {
					final int newPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text while the service is
				// stopped becomes an empty title, unless the title already shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// Errors reuse the title line for their message, so the next now-playing text
				// replaces them.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the manager's results. LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * starts an expansion, and ERROR stops the spinner only for expand failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before getCurrentPlaylist replaces the field, so it compares
				// against the old playlist. A service with no playlist counts as playing this one.
				boolean playlistWasPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				// The stored modes override whatever the loaded file holds, so the toolbar state
				// wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio34198_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					// Writes the loaded playlist back through the manager; the EXPANDED branch
					// omits this step because expandPlaylist already asked for a save after
					// expanding.
					savePlaylist();

					// playlistWasPlaying was computed against the old playlist, so a service that
					// was on it, or had none, now gets the new one.
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused
								&& blinkTimer != null) {
								blinkTimer.stop();
							}
						}
					}
				}

			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expansion, which also starts the spinner.
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the bindings
				boolean playlistWasPlaying = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio34198_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stop the spinner even when getCurrentPlaylist returned null, so it never keeps
				// spinning after an expand attempt.
				stopRefreshAnimation();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio34198.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant when present; only
				// ERROR_EXPANDING stops the spinner.
				String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // Any running scan was cancelled just before this, so at most one scan of this
            // activity runs at a time.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

	// Brings the cache state of each playlist item in line with the files on disk and the playback state.
	final class CacheSyncTask extends AsyncTask {
		Audio34198 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is always a Boolean; a cancelled task skips the redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Both settings are read once per scan, not once per row.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, AudioItem.empty() stands in as the
					// current item, so isSameAs is false for every row.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// Reconciles the stored flags with the disk. For example, a cached
							// entry with caching disabled is marked not cached, and a DOWNLOADED
							// entry without a cached flag becomes cached if its file exists, or
							// NONE if it does not.
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cacheFileExists(url))) {
										activity.cacheService.setInCache(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(url)) {
										activity.cacheService.setInCache(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto-download is on
								// and the item is downloadable and not a stream. A row still
								// marked PLAYING or STREAMING that is no longer the current track
								// becomes STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A current row while the service is neither playing nor
									// paused is left unchanged and does not mark the scan as
									// changed.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service, only the disk reconciliation runs; each continue
					// skips a row that is already consistent.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasEntry(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cacheFileExists(url)) {
										continue;
									}
									activity.cacheService.setInCache(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(url)) {
										activity.cacheService.setInCache(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Polls the service position once a second while it plays. It stops rescheduling itself when
	 * playback stops, when the service is gone, or when seekBar has been dropped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int newPosition = audioService.getCurrentPosition();
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter.format(newPosition));
					} else {
						seekBar.setProgress(newPosition);
						String tempTime = "0:00";
						setCurrentTimeText(tempTime);
					}

					// Each run posts only the next one, and only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private final static int DIALOG_TRACK_INFO2 = 2;
	private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Playback controls
	private AudioService audioService;
	/**
	 * A Handler built with no arguments uses the Looper of the creating thread, so posted track
	 * info work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Passed to TrackLabels.getLabel for the share fallback; -1 unless another class assigns it.
	 */
	int selectedIndex = -1;
	/**
	 * -1 means nothing pending. These carry a context menu request across the confirm dialog, the
	 * system settings screen and the permission prompt.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	// Cache service
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;
	private TrackInfoLoader cacheObserver;

	// Metadata
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null only while a track info fetch is pending; saved and restored so that the fetch can
	 * restart after recreation.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Marks the URL whose metadata was last found bad; isNewTrackInfoHtml compares against it.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;

	private boolean autoPlayFirst;

	// State
	private boolean retainingInstance;

	// UI
	private MenuItem refreshMenuItem;

	// Playback
	private Playlist playlist;
	/**
	 * -1 means no autoplay request; see the AutoPlayTrack extra in onCreate.
	 */
	private int autoPlayTrack = -1;
	private int backgroundColor;
	private int themeColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	// UI
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested covers the gap between
	 * bindService and onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private String statusText;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private boolean blinkVisible = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Each tick flips the time label between visible and invisible; stopBlinking stops the timer
	 * and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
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

	private boolean displayRotationFlag = true;
	private int displayRotation = -1;
	/**
	 * Set when the info dialog opens and cleared when it closes. It is saved in the instance
	 * state, and when set on restore, onCreate refreshes the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
}
