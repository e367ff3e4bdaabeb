/*
 * Shows one episode of a playlist and controls its playback and offline caching through two bound
 * services. onStart binds the audio playback service and the audio cache service and registers
 * three local broadcast receivers; onStop saves the cache, unbinds both services and unregisters
 * the receivers. The shown episode is always trackIndex into playlist, and loadTrack fills the
 * views from that item and mirrors the current service state. Play and pause buttons, the options
 * menu and the context menu route to playWithMode, pausePlayback or service intents. The receivers
 * and a once-per-second progressUpdater keep the seek bar, times, status text and menu items in
 * step with the services, after checking that the service's playlist and current index match what
 * is shown.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitix.dev3.englishaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;

import java.util.Date;

/**
 * Episode screen that is never a root screen; its title, activity-class list and type label come
 * from resources and fixed strings passed to the superclass hooks below.
 */
public class Podcast18298_Episode extends AndromoActivity
{
	
	/**
	 * Delegates to the helper shared by every instance of this screen, passing a fixed key.
	 */
	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	/**
	 * Static, so one helper instance serves every instance of this screen for the life of the
	 * process.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast18298_activity_title);
	}
	
	/**
	 * Gates the options-menu download, cancel and delete items in onPrepareOptionsMenu and the
	 * download context items; as a static boolean it starts out false.
	 */
	private static boolean downloadEnabled;
	/**
	 * The bound flag turns true only once onServiceConnected delivers a live service, while the
	 * requested flag turns true as soon as bindService is called, so onStart never binds twice and
	 * onStop unbinds even if the connection never arrived.
	 */
	private boolean playerServiceBound;
	private boolean playerBindRequested;
	/**
	 * Same split for the cache service: bound means the connection delivered, requested means
	 * bindService was already issued by onStart.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Set only by applyColors when the primary colour is not white, and used as the background of
	 * the controls and header layouts.
	 */
	private int headerColor;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
    private Playlist playlist;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusText;
    /**
     * Toggled by the blinker on each tick; true means the next tick makes the current-time view
     * visible, false means it hides it.
     */
    private boolean statusBlinkOn;
    /**
     * Looked up lazily by hideDownloadProgress and the download progress receiver, then reused.
     */
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * These menu items are cached in onCreateOptionsMenu and stay null until the menu exists, so
     * every visibility helper checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * -1 until onCreate looks the id up; loadTrack passes it to TrackLabels to build the analytics
     * category.
     */
    int themeId = -1;
    
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * -1 means no episode has been shown yet; any other value is an index that playlist.getItem
	 * accepted in loadTrack, and it is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SeekBar seekBar;
	/**
	 * Starts as STREAM and is replaced in onStart by the stored preference; the play button and
	 * the play context item pass it to playWithMode.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Main-thread handler used to clear the "deleted" status message after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * Overwritten by applyAccentColor, which onCreate calls with white to pick the theme default.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Kept as fields so updatePlayPauseButtons can hand the same two listener instances to the
	 * buttons area depending on whether playback runs.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Podcast18298_activity_title);

		// The controls are inflated from a stub; with the inflated id set to NO_ID the inflated
		// root keeps the id from its own layout, and a null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub inflates; registering them for the context menu
		// makes a long press open the playback menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// The theme id is resolved only once per instance because it starts at -1 and is never
		// reset.
		if (themeId == -1)
		{
			themeId = TrackLabels.getId(this, "com.dalvitix.dev3.englishaudiobible.Podcast18298");
		}
		
		// trackIndex comes back from the saved state here; on a fresh instance playlist is still
		// null at this point, so the actual loadTrack normally happens in onStart, which reuses
		// this restored index.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}

		// Runs only when a playlist is already held and no track was restored; it then takes the
		// index from the launching intent's TRACK_INDEX extra.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18298_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
		
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// White is the sentinel that tells applyAccentColor to use the toolbar theme's text
		// colour.
		applyAccentColor(Color.WHITE);
	}
	
	/**
	 * When the colour is white the accent comes from the toolbar theme's text colour, and if the
	 * theme attribute resolves to 0 the previous accentColor is kept; any other colour is used as
	 * is. The play and pause images are tinted with SRC_IN so only their shape takes the accent,
	 * and the time, status, track and date texts take it as their text colour.
	 */
	private void applyAccentColor(int color)
	{
		if (color == Color.WHITE)
		{
			// use default accent color
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			accentColor = color;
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
		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(accentColor);
		}
		
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(accentColor);
		}
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(accentColor);
		}
		
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(accentColor);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(accentColor);
		}
	}
	
	/**
	 * A white primary leaves the header and controls backgrounds untouched; the accent is always
	 * forwarded, where white again means the theme default.
	 */
	@Override
	protected final void applyColors(int primaryColor, int accentColor)
	{
		if (primaryColor != Color.WHITE)
		{
			headerColor = primaryColor;
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null)
			{
				playerLayout.setBackgroundColor(headerColor);
			}
			
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(headerColor);
			}
		}

		applyAccentColor(accentColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The playlist is fetched from the manager only when none is held yet, so a playlist
		// adopted from the audio service is not replaced on each restart.
		if (playlist == null)
		{
			playlist = Podcast18298_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A known trackIndex, from saved state or a previous start, wins over the intent
			// extra; the extra is used only when it is not -1.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
					{
						loadTrack(newTrackIndex);
					}
				}
			}
		}
		
		// Read on every start so a preference change made in the preferences screen applies when
		// returning here.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The bind intent also carries the START action and a player type, so it is the same
		// intent the service receives when bindService creates it.
		if (!playerServiceBound && !playerBindRequested)
		{
			playerBindRequested = true;
			// bind to service
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started before it is bound, so it keeps running after onStop
		// unbinds; when it is already bound only the cache files are reselected, the shared file
		// first and then the podcast file merged in.
		if (!cacheServiceBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound && cacheService != null)
		{
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Podcast18298_cache.dat");
		}
		
		// Each receiver is created and registered only when its field is null; onStop nulls the
		// fields after unregistering, so every start registers exactly one instance of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
			}
		}
		
		if (cacheServiceReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
			}
		}
		
		// Restores the seek bar and times; if the player service is not bound yet nothing happens
		// here and onServiceConnected repeats the call.
		refreshPlaybackProgress();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent makes later getIntent calls in onStart see the new extras; a null playlist
		// from the manager keeps the one already held.
		if (intent != null)
		{
			setIntent(intent);

			// get playlist
			Playlist newPlaylist = Podcast18298_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
			// Only a real index reloads the view; -1, the default for a missing extra, leaves the
			// current episode shown.
			final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// The save request is made before cacheService is cleared below, so it still sees the
		// bound service.
		AudioCacheService.requestSave(this, cacheService);
		
		// The player connection is unbound even when only requested, because bindService already
		// registered it; all flags are reset so the next onStart binds again.
		if (playerServiceBound || playerBindRequested)
		{
			unbindService(playerConnection);
			playerServiceBound = false;
			playerBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		// Receivers are unregistered here rather than in onPause, so broadcasts keep updating the
		// view while it is visible but paused.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Clearing these cached views forces setStatus, getSeekBar and refreshPlaybackProgress to
		// look them up again after a restart; a non-null seekBar also keeps progressUpdater
		// reposting itself, so nulling it ends that loop.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		// Stops the blink timer so its runnable no longer toggles the time view after destruction.
		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		// finish is called before the superclass handler, so the screen closes even if the
		// superclass would otherwise do something else with the back press.
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected final boolean isRootActivity()
	{
		return false;
	}
	
	@Override
	protected final String getActivityType()
	{
		return "Podcast Episode";
	}
	
	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back under the same "Track" key in onCreate.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The inflated items are cached here for updateMenuState and updateGotoItem, which change
		// visibility without rebuilding the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// With sharing on, the share item is forced into the action bar with a share icon;
		// otherwise it is removed from the menu entirely.
		if (shareEnabled)
		{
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
		{
			menu.removeItem(R.id.share);
		}

		return super.createOptionsMenu(inflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current-track is visible only when the service plays this playlist, the playlist
		// has a current index, and that index differs from the shown one: with the service on
		// index 3, showing index 5 makes it visible and showing 3 hides it.
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean activePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int curTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(activePlaylist && curTrackIndex != -1
						&& curTrackIndex != trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		
		// The download and cancel items appear only for a remote item that is not yet cached.
		// The delete item appears for a cached item.
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			// Download applies to a remote episode not yet cached; it is then offered only when
			// canDownload allows it, and cancel only while isDownloading reports QUEUED or
			// DOWNLOADING. Delete follows the cached flag alone.
			String uri = getCurrentUri();
			boolean shouldShowDownload = false;
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isRemote() && !cacheService.getItem(uri).cached)
						shouldShowDownload = true;
				}
			}
			
			if (downloadItem != null)
			{
				downloadItem.setVisible(shouldShowDownload && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(shouldShowDownload && isDownloading(uri));
			}
			if (deleteItem != null)
			{
				boolean isDownloaded = cacheService.getItem(getCurrentUri()).cached;
				deleteItem.setVisible(isDownloaded);
			}
		}
		else
		{
			// Without the download switch, a bound cache service and a playlist, all three cache
			// items are hidden.
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.cancel_download:
		{
			// Cancel needs the bound service; when unbound the tap is consumed and nothing
			// happens.
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		}
		
		case R.id.delete:
		{
			// Delete and download use the bound service directly when available, otherwise they
			// start the cache service with an intent carrying the same uri, so the action still
			// reaches it.
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(getCurrentUri());
			}
			else
			{
				Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}

		case R.id.download:
		{
			if (cacheService != null)
			{
				cacheService.download(getCurrentUri(), false);
			}
			else
			{
				Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		case R.id.goto_current_track:
		{
			// Jumps the view to the playlist's current index; -1 there means nothing is current
			// and a toast explains it.
			if (playlist != null)
			{
				int curTrackIndex = playlist.getCurrentIndex();
				if (curTrackIndex != -1)
				{
					loadTrack(curTrackIndex);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		
		case R.id.preferences:
		{
			startActivity(new Intent(this, PodcastPreferences.class));
			return true;
		}

		case R.id.rewind:
		{
			// Rewind acts only when the service plays this playlist; the saved position is reset
			// for the playlist's current item, the one being played, while the seek bar is zeroed
			// only if that is also the shown episode.
			if (isPlaylistActive())
			{
				audioService.seekTo(0);
				
				// store the position with the cache service
				if (cacheService != null && playlist != null)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null)
						cacheService.setProgress(audioItem.uri, 0);
				}
				
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}
		
		case R.id.share:
		{
			// Builds "title (artist, album, date) uri", leaving out empty parts: with an empty
			// artist, album "B" and a date that fails to parse, the result is "T (B) " followed by
			// the uri. If there is a playlist but no item at trackIndex, the text becomes empty;
			// without a playlist it stays the screen title.
			String shareText = "";
			String text = getTitle().toString();
			
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null)
				{
					String title = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;
					boolean includeArtist = (artist != null && artist.length() > 0);
					boolean includeAlbum = (album != null && album.length() > 0);
					boolean includeDate = (date != null && date.length() > 0);
					
					if (includeArtist || includeAlbum || includeDate)
					{
						title += " (";

						if (includeArtist)
						{
							title += artist;
							if (includeAlbum)
							{
								title += ", " + album;
							}
							if (includeDate)
							{
								// A date that DateParser cannot parse is dropped rather than shown
								// raw.
								final Date d = DateParser.parse(date);
								if (d != null)
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (includeAlbum)
						{
							title += album;
							if (includeDate)
							{
								final Date d = DateParser.parse(date);
								if (d != null)
									title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else if (includeDate)
						{
							final Date d = DateParser.parse(date);
							if (d != null)
								title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}

						title += ")";
					}
					title += " ";
					shareText = title + audioItem.uri;
				}
				text = shareText;
			}
			// The text goes into the listening_to string resource as its argument and is offered
			// to any app that accepts plain text.
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
					text));
			startActivity(shareIntent);
			return true;
		}

		case R.id.stop:
		{
			// Stop is sent as a service intent only when the service plays this playlist, so it
			// never stops another screen's playback.
			if (isPlaylistActive())
			{
				Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Skips ids already in the menu, so an item added by the superclass or an earlier call is not
	 * duplicated.
	 */
	private static void addMenuItem(ContextMenu menu, final int id, final int titleResId)
	{
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The superclass may add its own items first; addMenuItem avoids adding the same id twice.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Without a bound cache service or a playlist no playback items are added, only the header
		// title.
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// For a remote episode that is not cached, the menu offers download and
			// download-and-play, cancel while queued or downloading, stream, and pause or stop
			// when that episode is the one playing.
			if (item != null && item.isRemote() && !cacheService.getItem(getCurrentUri()).cached)
			{
				if (downloadEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloading(getCurrentUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Streaming is offered only when the cache state is none of streaming,
				// downloading, downloaded, playing or paused, which stops a second stream starting
				// over a running one.
				boolean allowStreaming = false;
				final String currentUri = getCurrentUri();
				if (cacheService != null)
				{
					final CacheState status = cacheService.getState(currentUri);
					allowStreaming = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING
							&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING
							&& status != CacheState.PAUSED);
				}
				if (allowStreaming)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService != null)
			{
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// Reached only with the player unbound, where isPlayingCurrentTrack is false, so
				// play is always added.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			// Rewind is offered only when the seek bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the current uri is cached, whatever the playback state.
			if (cacheService.getItem(getCurrentUri()).cached)
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 11: // download and play
		{
			if (playlist != null)
			{
				AudioItem albumItem = playlist.getItem(trackIndex);
				if (albumItem != null)
				{
					// A fresh request code per download keeps this PendingIntent from matching and
					// replacing an earlier one for another episode; it carries what is needed to
					// start this episode once the download finishes.
					final int requestCode = RequestCodes.next();
					final PendingIntent playIntent = Podcast18298.buildPlayIntent(this, playlist, trackIndex,
							albumItem.title, requestCode);
					if (cacheService != null)
					{
						// The bound path passes the play intent to startDownload; the unbound path
						// sends the same uri, an autoplay flag and the play intent as extras.
						cacheService.startDownload(getCurrentUri(), false, true, playIntent);
					}
					else
					{
						Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
						serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
						startService(serviceIntent);
					}
					
					getString(R.string.Podcast18298_activity_title);
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast18298");
				}
			}
			return true;
		}

		case 12: // download
		{
			if (cacheService != null)
			{
				cacheService.download(getCurrentUri(), false);
			}
			else
			{
				Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		}

		case 13: // cancel download
		{
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentUri());
			}
			return true;
		}

		case 14: // stream
		{
			// Stream forces STREAM regardless of the preference, while play below uses the
			// preferred playbackMode.
			playWithMode(PlayerType.STREAM);
			
			getString(R.string.Podcast18298_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18298");
			return true;
		}

		case 15: // play
		{
			playWithMode(playbackMode);

			getString(R.string.Podcast18298_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18298");
			return true;
		}
		
		case 16: // pause
		{
			// Pause applies only when the shown episode is the one the service is playing.
			if (isPlayingCurrentTrack())
			{
				pausePlayback();
			}
			return true;
		}

		case 17: // stop
		{
			if (isPlaylistActive())
			{
				Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		}
		
		case 18: // rewind
		{
			if (isPlaylistActive())
			{
				// Same as the options-menu rewind: seek the service to 0, clear the stored
				// position of the playlist's current item, and zero the seek bar only for the
				// playing episode.
				audioService.seekTo(0);
				// store the position with the cache service
				if (cacheService != null && playlist != null)
				{
					final AudioItem album = playlist.getCurrentItem();
					if (album != null)
						cacheService.setProgress(album.uri, 0);
				}
				if (getSeekBar() != null && isPlayingCurrentTrack())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}

		case 19: // delete
		{
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(getCurrentUri());
			}
			else
			{
				Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			return true;
		}
		
		// general options
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Connection for the playback service; onStart and startPlayback bind with it and onStop
	 * unbinds it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			// The binder hands the service out through a reference whose get may return null; in
			// that case the connection is ignored and playerServiceBound stays false.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if (audioService == null)
			{
				return;
			}
			
			playerServiceBound = true;
			// Refreshes progress before the playlist reconciliation below, so it reflects whatever
			// the service was already playing.
			refreshPlaybackProgress();

			if (playlist != null)
			{
				// store this activity's current playlist in the audio service
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service playlist is replaced by this screen's one; a matching playlist
				// is adopted from the service so both share one instance with its current index
				// and state; a different playlist replaces the service's only when it is not
				// preparing, playing or paused, so active playback elsewhere is not cut off.
				if (audioPlaylist == null || audioPlaylist.size() == 0)
				{
					// audio playlist is null or empty, set it to the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						// set this activity's playlist to the audio service's playlist
						playlist = audioPlaylist;
					}
					else
					{
						if (audioPlaylist.playbackState != PlaybackState.Preparing
								&& audioPlaylist.playbackState != PlaybackState.Playing
								&& audioPlaylist.playbackState != PlaybackState.Paused)
						{
							// set the audio service's playlist to this activity's playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}

				// The menu is rebuilt so onPrepareOptionsMenu can use the now-bound service for
				// the go-to item.
				invalidateOptionsMenu();

				// If the service is paused on the shown episode, the time display starts blinking
				// to show the paused state.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					if (audioService.getState() == PlaybackState.Paused)
					{
						AudioItem albumItem = playlist.getCurrentItem();
						if (albumItem != null)
						{
							if (albumItem.isSameAs(audioService.getCurrentItem()))
							{
								startStatusBlink();
							}
						}
					}
				}
			}
			else
			{
				// activity had not started a playlist; determine if one is playing and reload it
				// into this activity
				Playlist audioPlaylist = audioService.getPlaylist();
				// Only a non-empty service playlist of the same player type is adopted, and only
				// when its id equals this class's name or is contained in it; the view then jumps
				// to the service's current index.
				if (audioPlaylist != null && audioPlaylist.size() > 0)
				{
					if (audioService.playerType == 2)
					{
						String compareClass = Podcast18298_Episode.this.getClass().getName();
						if (compareClass.equals(audioPlaylist.id) // matches activity class
								|| compareClass.contains(audioPlaylist.id)) // matches activity ID
						{
							// set activity playlist to current audio playlist and refresh view
							// with current track from playlist
							playlist = audioPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared here; playerBindRequested stays set, so onStart does
			// not bind again while the system may reconnect.
			playerServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder)
		{
			// cacheServiceBound becomes true even if get returns null; every use below and
			// elsewhere checks cacheService for null separately.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			
			if (cacheService != null)
			{
				// The shared cache file is selected first and the podcast-specific file is then
				// loaded for merging, the same order onStart uses when already bound.
				cacheService.selectCache("audio_cache.dat");
				cacheService.loadForMerge("Podcast18298_cache.dat");
				
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						refreshCacheStatus(item.uri);
						// The saved position is restored only when the service is not playing this
						// episode; if it is, the live position from the service wins.
						boolean isCurrentTrackPlaying = false;
						if (audioService != null)
						{
							isCurrentTrackPlaying = (playlist.isSameAs(audioService.getPlaylist())
									&& audioService.getPlaylist().getCurrentIndex() == trackIndex);
						}
						if (!isCurrentTrackPlaying)
						{
							restoreSavedProgress(item.uri);
						}
					}
					// Visibility of download, cancel and delete can only be known once the cache
					// service is bound.
					updateMenuState();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Play tap: plays the shown episode in the preferred mode and records a play event.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playWithMode(playbackMode);

			getString(R.string.Podcast18298_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18298");
		}
	}

	/**
	 * Pause tap: pauses only if the shown episode is the one playing, as checked inside
	 * pausePlayback.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Lazily looks the seek bar up and caches it; onStop clears the cache so it is found again
	 * after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True only when the service is bound and its playlist is the same as this one, regardless of
	 * which track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService
				.getPlaylist()));
	}

	/**
	 * Also requires the service's current index to equal trackIndex: service on index 4 while
	 * showing 4 gives true, while showing 2 gives false.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService
				.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex);
	}

	/**
	 * Downloading is allowed unless the state is queued, downloading, downloaded or playing;
	 * states such as CANCELLED or ERROR allow a retry, and an unbound service allows nothing.
	 */
	private boolean canDownload(String uri)
	{
		if (cacheService == null) return false;
		final CacheState status = cacheService.getState(uri);
		return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING
				&& status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
	}

	/**
	 * Counts only queued and active downloads; false when the cache service is unbound.
	 */
	private boolean isDownloading(String uri)
	{
		if (cacheService == null) return false;
		final CacheState status = cacheService.getState(uri);
		return (status == CacheState.QUEUED || status == CacheState.DOWNLOADING);
	}
	
	private void pausePlayback()
	{
		if (audioService == null)
			return;

		// Pause is sent only for the shown episode; the cache state is set to PAUSED before the
		// intent so the status and menus agree as soon as broadcasts arrive.
		boolean isPlaying = false;
		boolean isPlaylistActive = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		if (isPlaylistActive)
		{
			isPlaying = (audioService.getPlaylist().getCurrentIndex() == trackIndex); // right track? 
		}

		if (isPlaying)
		{
			if (cacheService != null) cacheService.setState(getCurrentUri(),
					CacheState.PAUSED);

			startService(new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Returns the seek bar position, 0 when there is no seek bar; loadTrack sets the max from
	 * seconds times 1000, so it is in milliseconds.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}
		return 0;
	}

	private void playWithMode(final PlayerType mode)
	{
		// Nothing happens without a playlist or with an index the playlist rejects.
		if (playlist == null)
			return;

		if (!playlist.isValidIndex(trackIndex))
			return;

		// Playing always makes this playlist the service's playlist, replacing whatever the
		// service held, and turns on auto-resume.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoResume(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		// Assets and live streams are played straight away; remote non-live episodes go through
		// the cache service below; any other item does nothing.
		if (item.isAsset() || item.type.isLiveStream())
		{
			// stream or play local url
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
			// The seek position is sent with the play request and also stored in the cache so the
			// same position is restored if the screen reloads.
			int seekProgress = getSeekProgress();
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekProgress);

			// store the position about to be seeked to
			if (cacheService != null)
				cacheService.setProgress(item.uri, seekProgress);

			// show the playback status
			setStatus(CacheState.PLAYING);

			// start service and bind to player service
			startPlayback(intent);
		}
		else if (!item.type.isLiveStream() && item.isRemote())
		{
			if (cacheService != null)
			{
				// A cached file is played; the status shows STREAMING only if the service is
				// already streaming this very file, otherwise PLAYING.
				if (cacheService.getItem(item.uri).cached)
				{
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
					int seekProgress = getSeekProgress();
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekProgress);

					// store the position about to be seeked to
					cacheService.setProgress(item.uri, seekProgress);

					// show the playback status
					if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
					{
						setStatus(CacheState.STREAMING);
					}
					else
					{
						setStatus(CacheState.PLAYING);
					}

					// start service and bind to player service
					startPlayback(intent);
				}
				else
				{
					// In any mode other than STREAM an uncached remote file is downloaded instead
					// of played, and the method returns without starting playback.
					if (mode != PlayerType.STREAM)
					{
						// download the file
						if (canDownload(item.uri))
						{
							// An empty uri or a busy download state is skipped without any
							// message.
							if (item.uri != null && item.uri.length() > 0)
							{
								// With caching disabled the user is told external storage is
								// unavailable; a failed download start gets its own toast.
								if (CacheSettings.isCacheEnabled())
								{
									// store the position about to be seeked to
									cacheService.setProgress(item.uri, getSeekProgress());

									// start download
									boolean success = cacheService.download(item.uri, true);
									if (!success)
									{
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						return;
					}
					else
					{
						// In STREAM mode the uncached file is streamed; the label is PLAYING only
						// if the service is already playing this file without streaming.
						Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
						int seekProgress = getSeekProgress();
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekProgress);

						// store the position about to be seeked to
						cacheService.setProgress(item.uri, seekProgress);

						// show the playback status
						if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming())
						{
							setStatus(CacheState.PLAYING);
						}
						else
						{
							setStatus(CacheState.STREAMING);
						}

						// start service and bind to player service
						startPlayback(intent);
					}
				}
			}
			else
			{
				// A remote episode cannot be played at all without the cache service; a toast
				// reports it.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; the broadcast
	 * checks require a non-empty uri, so they then match nothing.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}
		
		return "";
	}
	
	/**
	 * Null and empty uris never count as the current file, even when getCurrentUri also returns
	 * empty.
	 */
	private boolean isCurrentFile(String uri)
	{
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
	}
	
	private void setStatus(CacheState status)
	{
		// The status view is looked up lazily; onStop clears it so it is found again after a
		// restart.
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// STOPPED and READY clear the text, while every other state shows its label.
			if (status == CacheState.STOPPED || status == CacheState.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Writes free text into the same status view setStatus uses, for byte counts, buffering and
	 * error messages.
	 */
	private void setStatusText(String text)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(text);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void loadTrack(int index)
	{
		// An index with no item leaves trackIndex and the views unchanged.
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;

		trackIndex = index;
		
		String title = item.title;
		String description = item.description;
		String dateText = "";
		// A parsable date is shown relative to now, abbreviated, with minutes as the finest unit;
		// an unparsable one is shown as the raw string.
		if (item.date != null && item.date.length() > 0)
		{
			final Date date = DateParser.parse(item.date);
			final Date d = new Date();
			if (date != null)
				dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), d.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
					.toString();
			else
				dateText = item.date;
		}

		// load values into UI controls
		TextView view = (TextView) findViewById(R.id.title_text);
		if (view != null)
		{
			view.setText(title);
		}

		view = (TextView) findViewById(R.id.track_text);
		// The track label passes trackIndex + 1 and the playlist size to the x_of_y string, so
		// index 0 of 12 passes 1 and 12.
		if (trackIndex != -1 && playlist != null)
		{
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (view != null)
			{
				view.setText(trackText);
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView) findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0)
		{
			if (view != null)
			{
				view.setText(dateText);
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
		}

		view = (TextView) findViewById(R.id.description_text);
		if (view != null)
		{
			// show this episode's description, if it has one
			if (description != null)
			{
				view.setText(description);
			}
			else
			{
				view.setText(getString(R.string.no_description));
			}
		}
		
		final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistView = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null)
			{
				artistView.setText(artist);
				artistView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null)
			{
				artistView.setVisibility(View.GONE);
			}
		}

		// The cache status is shown first, and the download bar is hidden unless this file is
		// downloading.
		refreshCacheStatus(item.uri);

		CacheState cacheState = getCacheStatus(item.uri, CacheState.NONE);
		if (cacheState != CacheState.DOWNLOADING)
		{
			hideDownloadProgress();
		}

		// The saved position is restored before duration and service state are applied, so a
		// playing service can overwrite it through refreshPlaybackProgress.
		restoreSavedProgress(item.uri);
		
		// The duration is in seconds and the seek bar works in milliseconds: a 95 second item
		// gives a max of 95000.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
		
		updateGotoItem();
		updateMenuState();
		
		// Mirrors the service state the same way the state receiver does, so the screen is right
		// without waiting for the next broadcast.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing)
			{
				refreshPlaybackProgress();
				stopStatusBlink();
				// getCacheStatus falls back to PLAYING when the cache has no state for this uri.
				setStatus(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
			}
			else if (state == PlaybackState.Paused)
			{
				startStatusBlink();
				setStatus(CacheState.PAUSED);
			}
			else if (state == PlaybackState.Stopped)
			{
				resetProgress();
				stopStatusBlink();
				setStatus(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
			}
			else if (state == PlaybackState.Preparing)
			{
				stopStatusBlink();
				if (playlist != null)
				{
					AudioItem newItem = playlist.getItem(trackIndex);
					if (newItem != null)
					{
						// Buffering is shown only for remote files that are not cached, or when
						// the cache service is unbound.
						if (newItem.isRemote() && (cacheService == null || !cacheService.getItem(newItem.uri).cached))
						{
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		getString(R.string.Podcast18298_activity_title);
		Analytics.trackEvent("Podcast (" + TrackLabels.getLabel(this, themeId)
				+ ")", "Show Track", title);
	}

	/**
	 * Moves the seek bar and time once a second; it reposts itself only while the service plays,
	 * so pausing, stopping or a null seekBar after onStop ends the chain until
	 * refreshPlaybackProgress posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isPlaylistActive = (playlist != null && playlist
							.isSameAs(audioService.getPlaylist()));
					boolean isPlayingCurrentTrack = false;
					if (isPlaylistActive)
					{
						isPlayingCurrentTrack = (audioService.getPlaylist().getCurrentIndex() == trackIndex);
					}

					if (isPlayingCurrentTrack)
					{
						int progress = audioService.getCurrentPosition();
						// A zero or negative position shows 0:00.
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Shows the go-to item only when the service plays this playlist on another track, and
	 * invalidates the menu only when visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean showGotoItem = false;
			
			// show goto item if audio service is running and there is a current track and 
			// it's not the current one
			if (audioService != null && trackIndex != -1 && isPlaylistActive())
			{
				boolean itemAndTrackMatch = (playlist != null && playlist.getCurrentIndex() == trackIndex);
				showGotoItem = !itemAndTrackMatch;
			}

			if (gotoCurrentTrackItem.isVisible() != showGotoItem)
			{
				gotoCurrentTrackItem.setVisible(showGotoItem);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only if one
	 * changed, so frequent download broadcasts do not rebuild it each time; here cancel is shown
	 * only in the DOWNLOADING state, not QUEUED.
	 */
	private void updateMenuState()
	{
		boolean menuInvalidated = false;

		boolean cacheExists = (cacheService != null && playlist != null);
		if (cacheExists)
		{
			String uri = getCurrentUri();
			boolean shouldShowDownload = false;
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					if (item.isRemote() && !cacheService.getItem(uri).cached)
						shouldShowDownload = true;
				}
			}
			
			if (downloadItem != null)
			{
				boolean downloadItemVisible = downloadItem.isVisible();
				boolean newItemVisible = (shouldShowDownload && canDownload(uri));
				if (downloadItemVisible != newItemVisible)
				{
					menuInvalidated = true;
					downloadItem.setVisible(newItemVisible);
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
				boolean newItemVisible = (shouldShowDownload && cacheService != null && cacheService.getState(uri) == CacheState.DOWNLOADING);
				if (cancelDownloadItemVisible != newItemVisible)
				{
					menuInvalidated = true;
					cancelDownloadItem.setVisible(newItemVisible);
				}
			}

			if (deleteItem != null)
			{
				boolean deleteItemVisible = deleteItem.isVisible();
				boolean isDownloaded = cacheService.getItem(getCurrentUri()).cached;
				boolean newItemVisible = isDownloaded;
				if (deleteItemVisible != newItemVisible)
				{
					menuInvalidated = true;
					deleteItem.setVisible(newItemVisible);
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					menuInvalidated = true;
					downloadItem.setVisible(false);
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					menuInvalidated = true;
					cancelDownloadItem.setVisible(false);
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					menuInvalidated = true;
					deleteItem.setVisible(false);
				}
			}
		}
		
		if (menuInvalidated)
		{
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * NONE from the cache, or an unbound cache, yields the caller's fallback: unbound with
	 * fallback PLAYING gives PLAYING.
	 */
	private CacheState getCacheStatus(String uri, CacheState ifQueueUnavailable)
	{
		CacheState newState = CacheState.NONE;
		if (cacheService != null)
		{
			newState = cacheService.getState(uri);
		}
		else
		{
			newState = CacheState.NONE;
		}
		
		if (newState == CacheState.NONE)
		{
			newState = ifQueueUnavailable; // default status
		}
		
		return newState;
	}

	/**
	 * Does nothing while the cache service is unbound, leaving the current status text.
	 */
	private void refreshCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			CacheState state = cacheService.getState(uri);
			setStatus(state);
		}
	}

	/**
	 * Only positive stored positions move the seek bar; 0 leaves it where it was.
	 */
	private void restoreSavedProgress(String uri)
	{
		if (cacheService != null)
		{
			int newProgress = cacheService.getProgress(uri);
			if (newProgress > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(newProgress);
				setCurrentTime(TimeFormatter.format(newProgress));
			}
		}
	}

	/**
	 * Zeroes the seek bar and resets the time text to 0:00 even if the seek bar was not found.
	 */
	private void resetProgress()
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

	private void refreshPlaybackProgress()
	{
		// continuously refresh
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean isPlaylistActive = (playlist != null && playlist
					.isSameAs(audioService.getPlaylist()));
			boolean isPlayingCurrentTrack = false;
			if (isPlaylistActive)
			{
				isPlayingCurrentTrack = (audioService.getPlaylist().getCurrentIndex() == trackIndex);
			}

			// When the service holds a track and it is the shown one, the max and both times come
			// from the service; otherwise the stored cache position is shown, or 0.
			if (audioService.hasTrack() && isPlayingCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());

				int progress = audioService.getCurrentPosition();
				if (progress > 0)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				progress = audioService.getDuration();
				if (progress > 0)
				{
					setTotalTime(TimeFormatter.format(progress));
				}
				else
				{
					setTotalTime("0:00");
				}

				// Starts the once-per-second update chain only while the service plays.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				
				if (cacheService != null && item != null)
				{
					int newProgress = cacheService.getProgress(item.uri);
					
					if (newProgress > 0)
					{
						seekBar.setProgress(newProgress);
						setCurrentTime(TimeFormatter.format(newProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// The change listener is installed anew on each refresh; user drags seek the service
			// only when the shown episode is playing, but the time text and stored position are
			// updated in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// Ignore
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// Ignore
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean isPlaylistActive = (playlist != null && playlist
									.isSameAs(audioService.getPlaylist()));
							boolean isPlayingCurrentTrack = false;
							if (isPlaylistActive)
							{
								isPlayingCurrentTrack = (audioService.getPlaylist().getCurrentIndex() == trackIndex);
							}
							if (isPlayingCurrentTrack)
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));

							if (cacheService != null)
							{
								// store the current position
								cacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}
			});

			// The pause button shows only when the service plays and the shown episode is its
			// current track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		// A tap anywhere on the buttons area does what the visible button would do: pause while
		// playing, play otherwise.
		if (buttonsView != null)
		{
			final View.OnClickListener clickListener;
			if (isPlaying)
				clickListener = pauseClickListener;
			else
				clickListener = playClickListener;
			buttonsView.setOnClickListener(clickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setTotalTime(String totalTime)
	{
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

	private void startPlayback(Intent intent)
	{
		// The service is started before it is bound, so it keeps playing after this screen
		// unbinds; if already bound the progress is refreshed at once, otherwise
		// onServiceConnected refreshes it.
		startService(intent);
		
		if (!playerServiceBound)
		{
			playerBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackProgress();
		}
	}

	/**
	 * Blinks the current-time view while paused by flipping its visibility each tick; it does
	 * nothing until the time view has been looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (statusBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	private void startStatusBlink()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopStatusBlink()
	{
		// Stops only when the time view exists, and forces it visible so a stop between ticks
		// cannot leave it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Receiver that listens for broadcast intents of all types sent by AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The actions arrive through the local broadcast manager filter registered in onStart.
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				int playerType = intent
						.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent
						.getParcelableExtra("com.dalvitix.dev3.englishaudiobible.extra.CURRENT_ITEM");
				// A state change is applied only when it comes from the same player type, the
				// playlist's current index is the shown track, and the broadcast item matches that
				// current item; otherwise the progress is reset, the play button is shown and
				// blinking stops.
				if (playerType == 2 && playlist != null
						&& item != null && playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem()))
				{
					// valueOf throws for a missing or unknown state name, so the state extra must
					// be the exact name of a PlaybackState constant.
					PlaybackState state = PlaybackState.valueOf(stateName);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing)
					{
						refreshPlaybackProgress();
						stopStatusBlink();
						setStatus(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused)
					{
						startStatusBlink();
						setStatus(CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped)
					{
						resetProgress();
						stopStatusBlink();
						setStatus(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing)
					{
						stopStatusBlink();
						if (playlist != null)
						{
							AudioItem newItem = playlist.getItem(trackIndex);
							if (newItem != null)
							{
								if (newItem.isRemote() && (cacheService == null || !cacheService.getItem(newItem.uri).cached))
								{
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// Reaching playing state can change whether the go-to item should show.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					// update is for another player or track
					resetProgress();
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
				// Position updates for another file are ignored; for the shown file they move the
				// seek bar and are stored in the cache as the resume point.
				if (isCurrentFile(uri))
				{
					// position update for the current track
					int progress = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					
					if (cacheService != null)
					{
						cacheService.setProgress(uri, progress);
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// ignore
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
						-1);
				// The service moved to another track of this playlist, so the screen follows it.
				// Reloading the track already shown is skipped.
				if (index != trackIndex && isPlaylistActive())
				{
					loadTrack(index);
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the player service is bound.
				if (audioService != null)
				{
					setStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Receiver that listens for broadcast intents of all types sent by the file downloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				// Each download broadcast is applied only when its uri is non-empty and equals the
				// shown episode's uri.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					long progress = intent.getLongExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0);
					// With a known total the text shows progress of total and the bar gets both
					// values converted by TimeFormatter.toProgressUnits, hiding once progress
					// reaches the total; an unknown total, 0, shows the byte count only.
					if (total > 0)
					{
						final String statusString = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusText(statusString);
						
						// show download progress
						int currentProgress1 = TimeFormatter.toProgressUnits(progress);
						int maxProgress1 = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(maxProgress1);
							downloadProgress.setProgress(currentProgress1);
							downloadProgress.setVisibility(currentProgress1 < maxProgress1 ? View.VISIBLE
									: View.GONE);
						}
					}
					else
					{
						final String statusString = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusText(statusString);
					}

					updateMenuState();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// Cancel and error both hide the download bar and recompute the menu items; a
					// non-empty error message is shown instead of the generic error label.
					setStatus(CacheState.CANCELLED);
					hideDownloadProgress();

					// update menu
					updateMenuState();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatus(CacheState.ERROR);
					}
					hideDownloadProgress();

					// update menu
					updateMenuState();
				}
			}
		}
	}

	/**
	 * Receiver that listens for broadcast intents of all types sent by AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
				// A load of either cache file this screen uses triggers a menu recomputation;
				// other files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast18298_cache.dat")))
				{
					updateMenuState();
				}
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					updateMenuState();
				}
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Completion and already-cached both hide the download bar and mark the episode
				// DOWNLOADED.
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					hideDownloadProgress();

					// update menu
					updateMenuState();

					setStatus(CacheState.DOWNLOADED);

					// store the playback position along with the downloaded status
					if (uri != null && cacheService != null && playlist != null)
					{
						// -1 marks "player not on this track". In that case only the DOWNLOADED
						// status is stored, without a position.
						int savedPosition = -1;
						// If the shown episode is playing, its live position is stored together
						// with the DOWNLOADED state.
						if (isPlayingCurrentTrack())
						{
							savedPosition = audioService.getCurrentPosition();
						}

						if (savedPosition != -1)
						{
							cacheService.setProgressAndState(uri, savedPosition,
									CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setState(uri, CacheState.DOWNLOADED);
						}
					}
				}
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				// Deletion of the shown file shows a deleted message and a toast; after 4500 ms
				// the status is rebuilt from the player state when bound, else from the cache
				// state, and the menu recomputed.
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					setStatusText(context.getString(R.string.status_deleted));

					// clear the status message in a few seconds
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										setStatus(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										setStatus(CacheState.PAUSED);
									}
									else
									{
										if (cacheService != null)
											setStatus(cacheService.getState(getCurrentUri()));
									}
								}
								else
								{
									if (cacheService != null)
										setStatus(cacheService.getState(getCurrentUri()));
								}
								
								updateMenuState();
							}
						}, 4500);
					}

					Toast.makeText(Podcast18298_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
							.show();
				}
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					setStatus(CacheState.CANCELLED);

					// update menu
					updateMenuState();
				}
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusText(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatus(CacheState.ERROR);
					}

					// update menu
					updateMenuState();
				}
				return;
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATUS");
					if (statusString != null)
					{
						// The status extra must be the exact name of a CacheState constant, since
						// valueOf throws for any other string.
						CacheState status = CacheState.valueOf(statusString);
						setStatus(status);

						// update menu
						updateMenuState();
					}
				}
				return;
			}
		}
	}
}
