/*
 * Shows one episode of a podcast playlist and lets the user play, pause, rewind, stream, download
 * or delete it, by sending intents to AudioService and AudioCacheService or by calling them
 * directly while bound. The playlist and trackIndex fields pick the episode, and most checks
 * compare them with the audio service's playlist and current index to decide whether the service
 * is on the shown track. onStart binds both services and registers three local broadcast
 * receivers; onStop saves the cache, unbinds and unregisters them, and the service callbacks
 * refresh the screen once a binding arrives. Most receiver branches ignore broadcasts about other
 * files and otherwise update the seek bar, status text, play/pause buttons and menu items.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.dalvitix.dev3.englishaudiobible.CacheItem.CacheState;

import java.util.Date;

/**
 * The protected overrides at the top feed the base activity its title, layout, type label and
 * helper setting; everything after them drives playback and caching for the single episode shown.
 */
public class Podcast35117_Episode extends AndromoActivity
{
	/**
	 * Gates the download, cancel-download and delete items: when false, onPrepareOptionsMenu hides
	 * all three and the context menu omits the two download entries.
	 */
	private static boolean downloadsEnabled;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Stays -1 until onCreate looks it up; loadTrack passes it to TrackLabels to build the
	 * analytics category for each shown track.
	 */
	int podcastId = -1;
	/**
	 * Index of the shown episode in playlist, with -1 meaning none. loadTrack sets it only after
	 * getItem returns an item, and it is saved and restored across recreation under the key
	 * "Track".
	 */
	private int trackIndex = -1;
	/**
	 * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
	 * it.
	 */
	private boolean showShareAction = true;
	/**
	 * Mode used by the play button and the Play context entry; onStart replaces the default from
	 * PodcastPreferences each time the screen starts.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Taken from Podcast35117_PlaylistManager, or adopted from the audio service when the
	 * service's playlist matches, so that current index and state are then read from the service's
	 * own instance.
	 */
	private Playlist playlist;

	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, which is why every updater
	 * null-checks them before toggling visibility.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily by updateStatus and setStatusMessage; onStop clears it so the next use
	 * finds the view again.
	 */
	private TextView statusView;
	private ProgressBar downloadProgress;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Runs the delayed status restore posted after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Tint for play/pause icons and text views; applyThemeColor overwrites it with the toolbar
	 * theme's text color or with an explicit color.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int headerColor;

	/**
	 * Kept as fields so setPlayButtonsVisible can point the buttons area's click at pause while
	 * playing and at play otherwise.
	 */
	private PlayClickListener playClick = new PlayClickListener();
	private PauseClickListener pauseClick = new PauseClickListener();

	/**
	 * audioBindRequested is set before bindService and audioServiceConnected only in the callback;
	 * together they keep a repeated onStart from binding twice while a connection is still
	 * pending.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindRequested;
	private ServiceConnection audioConnection;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	private LocalBroadcastManager broadcastManager;
	/**
	 * cacheBound is set in the callback and cacheBindRequested before binding; onStop clears both,
	 * so the next onStart binds again.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private ServiceConnection cacheConnection;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Flipped on each blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible;

	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast35117_activity_title);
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
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Starts the shown track in the preferred play mode, then records a Play analytics event.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			playCurrentTrack(playMode);
			getString(R.string.Podcast35117_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast35117");
		}
	}

	/**
	 * Pauses only if the service is on the shown track; pausePlayback ignores the click otherwise.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

// --------------------------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fetched here because onStart registers and onStop unregisters all three receivers
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast35117_activity_title);

		// Media controls are inflated from a ViewStub
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The controls layout replaces the stub; with NO_ID as the inflated id, the inflated
			// root keeps the id declared in its own layout.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflatedView = stub.inflate();
			// A null inflation result hides the stub so no empty controls area is shown.
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		// Each control found is also registered for the context menu, so a long-press opens
		// onCreateContextMenu with the play, download and delete choices.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Looked up once by the podcast's fully qualified name and kept for later analytics
		// labels.
		if (podcastId == -1)
			podcastId = TrackLabels.getId(this, "com.dalvitix.dev3.englishaudiobible.Podcast35117");
		if (savedInstanceState != null)
		{
			// Restores the index written by onSaveInstanceState; onStart reloads it once a
			// playlist is available, since it prefers a held index over the intent's TRACK_INDEX.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast35117_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		// Loads the banner into the content ad container; refreshAds repeats the same call.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Passing 0xFFFFFFFF makes applyThemeColor take the text color from the toolbar theme
		// instead of using the value itself.
		applyThemeColor(0xFFFFFFFF);
	}

	/**
	 * Chooses one tint and applies it to the play/pause icons and the five text views of the
	 * controls; views missing from the layout are skipped.
	 */
	private void applyThemeColor(int primaryTextColor)
	{
		if (primaryTextColor == 0xFFFFFFFF)
		{
			// A zero resource id means the theme sets no toolbar theme, and themeColor keeps its
			// previous value, initially 0xDFFFFFFF.
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
		}
		else
			themeColor = primaryTextColor;

		final ImageView playDrawable = findViewById(R.id.play);
		if (playDrawable != null)
			playDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseDrawable = findViewById(R.id.pause);
		if (pauseDrawable != null)
			pauseDrawable.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		final TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(themeColor);

		final TextView statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setTextColor(themeColor);

		final TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(themeColor);

		final TextView trackText = findViewById(R.id.track_text);
		if (trackText != null)
			trackText.setTextColor(themeColor);

		final TextView dateText = findViewById(R.id.date_text);
		if (dateText != null)
			dateText.setTextColor(themeColor);
	}

	/**
	 * Called by the base activity with the header and text colors; a header of 0xFFFFFFFF leaves
	 * both backgrounds and headerColor unchanged, while the text tint is always reapplied.
	 */
	@Override
	protected final void applyColors(int headerColor, int primaryTextColor)
	{
		if (headerColor != 0xFFFFFFFF)
		{
			this.headerColor = headerColor;

			// Both backgrounds are null-checked because either view may be absent from the
			// inflated layout.
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.headerColor);
			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(this.headerColor);
		}
		applyThemeColor(primaryTextColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// A playlist kept from an earlier start is reused; only a null field is refilled from the
		// manager.
		if (playlist == null)
			playlist = Podcast35117_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			// A held index, from saved state or an earlier load, wins over the launching intent's
			// TRACK_INDEX; an intent index of -1 loads nothing.
			if (trackIndex != -1)
				loadTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
						loadTrack(index);
				}
			}
		}

		// Reread on every start so a change made on the preferences screen applies when the user
		// returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Audio service
		if (audioConnection == null)
			audioConnection = new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(final ComponentName name, final IBinder service)
				{
					// If the reference yields null the callback returns early,
					// audioServiceConnected stays false and the screen keeps no service.
					audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
					if (audioService == null)
						return;
					audioServiceConnected = true;
					refreshPlaybackUi();

					// With a playlist of its own, the screen reconciles it with the service: a
					// matching service playlist is adopted; a different one is replaced only when
					// it is not preparing, playing or paused; an empty or missing one is replaced.
					// Example: the service playing another podcast keeps its playlist and this
					// screen keeps its own.
					if (playlist != null)
					{
						Playlist p = audioService.getPlaylist();
						if (p != null && p.size() != 0)
						{
							if (playlist.isSameAs(p))
								playlist = p;
							else if (p.playbackState != AudioService.PlaybackState.Preparing && p.playbackState != AudioService.PlaybackState.Playing && p.playbackState != AudioService.PlaybackState.Paused)
							{
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}

						// Rebuilds the options menu because the go-to-current-track item depends
						// on the service's playlist, which may have just changed.
						invalidateOptionsMenu();

						// Returning to a track the service holds paused restarts the blinking time
						// display, provided the playlist's current item is the service's current
						// item.
						if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getState() == AudioService.PlaybackState.Paused)
						{
							final AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
								startBlinking();
						}
					}
					else
					{
						// Without a playlist of its own, the screen adopts the service's non-empty
						// playlist when its player type is the 2 this screen sets and its id
						// equals or is contained in this class name, then loads the service's
						// current track.
						Playlist p = audioService.getPlaylist();
						if (p != null && p.size() > 0 && audioService.playerType == 2)
						{
							final String contextName = Podcast35117_Episode.this.getClass().getName();
							if (contextName.equals(p.id) || contextName.contains(p.id))
							{
								playlist = p;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}

				@Override
				public final void onServiceDisconnected(final ComponentName name)
				{
					// Clearing both fields makes every isPlaylistActive and isCurrentTrack check
					// fail until the next binding.
					audioServiceConnected = false;
					audioService = null;
				}
			};

		// Audio cache
		if (cacheConnection == null)
			cacheConnection = new ServiceConnection()
			{
				@Override
				public final void onServiceConnected(final ComponentName name, final IBinder service)
				{
					// cacheBound is set even when the reference yields null, so onStop still
					// unbinds; the rest of the setup needs a live service.
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
					cacheBound = true;
					if (audioCacheService != null)
					{
						// Selects the shared cache file, then merges in this podcast's own cache
						// file; state and progress lookups below read the merged data.
						audioCacheService.selectCache("audio_cache.dat");
						audioCacheService.loadForMerge("Podcast35117_cache.dat");

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								updateCacheState(item.uri);

								// Only restore the cached position if the audio service isn't on this track
								boolean isCurrentlyStreaming = false;
								if (audioService != null)
								{
									final Playlist servicePlaylist = audioService.getPlaylist();
									// True when the service holds this playlist with the shown
									// track current; then the live position from refreshPlaybackUi
									// wins over the stored one.
									isCurrentlyStreaming = playlist.isSameAs(servicePlaylist) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
								}

								if (!isCurrentlyStreaming)
									updateSeekProgressFromCache(item.uri);
							}
							// Menu visibility depends on cache state, so it is recomputed now that
							// the cache service is reachable.
							updateCacheMenuItems();
						}
					}
				}

				@Override
				public final void onServiceDisconnected(final ComponentName name)
				{
					cacheBound = false;
					audioCacheService = null;
				}
			};

		// Binding with BIND_AUTO_CREATE creates the service if needed; the PLAYER_TYPE extra
		// travels with the binding intent.
		if (!audioServiceConnected && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started before binding, so the cache service keeps running after onStop unbinds it,
			// while BIND_IMPORTANT raises its priority during the binding.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Still bound: the same two cache files are selected and merged again, as the
			// connection callback does.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Podcast35117_cache.dat");
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so each start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			// Playback broadcasts handled by AudioServiceReceiver; the receiver receives only the
			// actions added to this filter.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			// Download progress, cancellation and error broadcasts for FileDownloaderReceiver.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheServiceReceiver == null)
		{
			// Cache broadcasts for AudioCacheServiceReceiver; completion, status, deletion, cancel
			// and error actions are the ones registered here.
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		// With no service bound yet this only re-finds the seek bar; onServiceConnected calls it
		// again once audioService is set.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Stored so later getIntent calls, such as the one in onStart, see the new
			// TRACK_INDEX.
			setIntent(intent);

			// A null result from the manager keeps the current playlist rather than clearing it.
			Playlist loadedPlaylist = Podcast35117_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
				playlist = loadedPlaylist;

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1)
				loadTrack(index);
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

		// Runs before the unbinding below because audioCacheService is set to null there.
		AudioCacheService.requestSave(this, audioCacheService);

		// Unbinding also covers a bind still pending, since audioBindRequested is set before
		// bindService returns.
		if (audioServiceConnected || audioBindRequested)
		{
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}
		// Only a completed cache binding is unbound; cacheBindRequested is reset here so the next
		// onStart binds again.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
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
		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Dropping these views forces fresh lookups; progressUpdater also stops rescheduling once
		// seekBar is null.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		// Stops the pause blinker so it no longer toggles the time view of a destroyed screen.
		if (blinker != null)
		{
			blinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate under the same key so the shown track survives recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

// --------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		//noinspection ConstantConditions
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so onPrepareOptionsMenu, updatePlayMenuItem and updateCacheMenuItems can toggle
		// them without searching the menu.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share action may be shown in action bar
		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				// SHOW_AS_ACTION_ALWAYS pins the share item to the action bar with the share icon
				// rather than the overflow.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The base activity adds its own items and decides the return value.
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// go-to-current-track shows only when this playlist is the service's, has a current index,
		// and that index differs from the shown track; e.g. the service on index 4 while index 2
		// is shown makes it visible.
		if (gotoCurrentTrackItem != null)
		{
			// Only enable if the current playlist is the active one
			if (playlist != null && audioService != null)
			{
				final boolean thisIsActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				final int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(thisIsActivePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
				gotoCurrentTrackItem.setVisible(false);
		}

		// Without downloads enabled, a bound cache service and a playlist, all three cache items
		// are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			final String uri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			// True when the item is remote and not yet in the cache, despite the name.
			final boolean itemIsCached = (item != null) && item.isRemote() && !audioCacheService.getItem(uri).cached;
			if (downloadItem != null)
				downloadItem.setVisible(itemIsCached && canDownload(uri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(itemIsCached && isDownloading(uri));
			if (deleteItem != null)
				deleteItem.setVisible((item != null) && item.isRemote() && audioCacheService.getItem(getCurrentFileUri()).cached);
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// File commands
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			case R.id.share:
			{
				// Builds "title (album, artist, date) uri", keeping only the parts present, e.g.
				// an item with only an album gives "title (album) uri". A date that DateParser
				// cannot parse is left out.
				String text = "";
				String shareText = getTitle().toString();
				if (playlist != null)
				{
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						text = currentItem.title;
						final String album = currentItem.album;
						final String artist = currentItem.artist;
						final String createDateStr = currentItem.date;
						final boolean albumPresent = album != null && album.length() > 0;
						final boolean artistPresent = artist != null && artist.length() > 0;
						final boolean createDatePresent = createDateStr != null && createDateStr.length() > 0;
						if (albumPresent || artistPresent || createDatePresent)
						{
							text += " (";
							if (albumPresent)
							{
								text += album;
								if (artistPresent)
									text += ", " + artist;
								if (createDatePresent)
								{
									final Date createDate = DateParser.parse(createDateStr);
									if (createDate != null)
										text += ", " + DateUtils.formatDateTime(this, createDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (artistPresent)
							{
								text += artist;
								if (createDatePresent)
								{
									final Date createDate = DateParser.parse(createDateStr);
									if (createDate != null)
										text += ", " + DateUtils.formatDateTime(this, createDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (createDatePresent)
							{
								final Date createDate = DateParser.parse(createDateStr);
								if (createDate != null)
									text += DateUtils.formatDateTime(this, createDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							text += ")";
						}
						text += " ";
						text += currentItem.uri;
					}
					// With a playlist but no item at trackIndex, text is still empty, so the
					// shared text is empty rather than the screen title.
					shareText = text;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The composed text is inserted into the listening_to template and sent as plain
				// text to any app that accepts ACTION_SEND.
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(sendIntent);
				return true;
			}

			case R.id.stop:
				// Stop goes to the service only when it holds this playlist, so a different
				// podcast playing is left alone.
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Rewinds the service and the stored progress of the playlist's current item to 0; the
			// seek bar is reset only when that item is the shown track.
			case R.id.rewind:
			{
				// Rewind the playlist to the beginning
				if (isPlaylistActive())
				{
					// Seek the audio service back to the start
					audioService.seekTo(0);

					// Seek the audio cache to the start
					if (audioCacheService != null && playlist != null)
					{
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							audioCacheService.setProgress(currentItem.uri, 0);
					}

					// Update the pane
					if (getSeekBar() != null && isCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			}
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					// Loads the playlist's current index; -1 means no track is current and a toast
					// reports it.
					final int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
						loadTrack(currentTrack);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.delete:
			{
				// While bound the cache service deletes directly; otherwise a DELETE intent
				// carrying the URI starts the service to do it.
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				else
				{
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
			case R.id.download:
			{
				// Download without autoplay, directly when bound or by a DOWNLOAD intent with
				// AUTOPLAY false otherwise.
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUri(), false);
				else
				{
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				// Cancelling needs the bound service; with none, the selection does nothing.
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

// --------------------------------------------------------------------------------------------------------------------

	private static void addMenuItem(ContextMenu menu, int menuItemId, int stringId)
	{
		// Adds an item only if its id is absent, so the same entry is never listed twice in one
		// menu.
		if (menu.findItem(menuItemId) == null)
			menu.add(Menu.NONE, menuItemId, 0, stringId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null)
			return;
		//noinspection ConstantConditions
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// All entries depend on the cache service and playlist; without them only the header title
		// is set.
		if (audioCacheService != null && playlist != null)
		{
			final AudioItem item = playlist.getItem(trackIndex);
			// True when the item is remote and not yet cached; such items get download and stream
			// choices, other items get play, pause and stop.
			final boolean itemIsCached = (item != null) && item.isRemote() && !audioCacheService.getItem(getCurrentFileUri()).cached;
			if (itemIsCached)
			{
				if (downloadsEnabled && canDownload(getCurrentFileUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Stream menu option should be shown if we're not already streaming or playing the file
				final String uri = getCurrentFileUri();
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean isStreamable = false;
				if (audioCacheService != null)
				{
					final CacheState state = audioCacheService.getState(uri);
					isStreamable = state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
							state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
				}
				if (isStreamable)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// isCurrentTrack returns false without a service, which guards the isPlaying and
				// isPaused calls that follow.
				if (isCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (audioService != null)
			{
				// Play is offered unless the shown track is the one playing; pause only when it is
				// playing; stop when it is playing or paused.
				if (!isCurrentTrack() || !audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				if (isCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (!isCurrentTrack() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);

			// Rewind appears only once the seek bar has moved past 0; delete only when the file is
			// already cached.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			if (audioCacheService.getItem(getCurrentFileUri()).cached)
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 15: // Play
				playCurrentTrack(playMode);
				getString(R.string.Podcast35117_activity_title);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast35117");
				return true;
			// Forces STREAM, so an uncached remote item plays from the network instead of being
			// downloaded first.
			case 14: // Stream
				playCurrentTrack(PlayerType.STREAM);
				getString(R.string.Podcast35117_activity_title);
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast35117");
				return true;
			// Downloads with autoplay: the pending intent replays this playlist at trackIndex once
			// the file is stored.
			case 11: // Download and play
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh request code keeps this PendingIntent from being matched with an
						// earlier one built from an equal intent.
						final int requestCode = RequestCodes.next();
						PendingIntent intent = Podcast35117.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentFileUri(), false, true, intent);
						else
						{
							// Unbound fallback: the DOWNLOAD intent carries the URI, AUTOPLAY true
							// and the pending play intent.
							Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentFileUri());
							i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
							i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", intent);
							startService(i);
						}
						getString(R.string.Podcast35117_activity_title);
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast35117");
					}
				}
				return true;
			}
			case 12: // Download
			{
				if (audioCacheService != null)
					audioCacheService.download(getCurrentFileUri(), false);
				else
				{
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: // Cancel download
			{
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;
			}
			case 16: // Pause
				// Pausing is ignored unless the service is on the shown track.
				if (isCurrentTrack())
					pausePlayback();
				return true;
			case 17: // Stop
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Same rewind as the options menu item; the break falls through to the final return
			// true.
			case 18: // Rewind
			{
				// Rewind the playlist to the beginning
				if (isPlaylistActive())
				{
					// Seek the audio service back to the start
					audioService.seekTo(0);

					// Seek the audio cache to the start
					if (audioCacheService != null && playlist != null)
					{
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.uri, 0);
					}

					// Update the pane
					if (getSeekBar() != null && isCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			break;
			case 19: // Delete
			{
				if (audioCacheService != null)
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				else
				{
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

// --------------------------------------------------------------------------------------------------------------------

	private SeekBar getSeekBar()
	{
		// Lazy lookup; onStop clears the field so the next call finds the view again.
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * True when the service holds this playlist, whatever its current track.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stricter than isPlaylistActive: the service's current index must also equal trackIndex.
	 */
	private boolean isCurrentTrack()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
	}

	/**
	 * Downloading is allowed from any state except queued, downloading, downloaded or playing;
	 * e.g. NONE or PAUSED returns true, and no cache service returns false.
	 */
	private boolean canDownload(final String uri)
	{
		if (audioCacheService == null)
			return false;
		final CacheState state = audioCacheService.getState(uri);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
	}

	private boolean isDownloading(final String uri)
	{
		if (audioCacheService == null)
			return false;
		final CacheState state = audioCacheService.getState(uri);
		// Counts a queued file as downloading, which onPrepareOptionsMenu uses for the cancel
		// item.
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	private void pausePlayback()
	{
		// Same test as isCurrentTrack; the cache state is marked PAUSED before the PAUSE intent is
		// sent.
		if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex)
		{
			// Update cache state
			if (audioCacheService != null)
				audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);

			// Pause the service
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Position in the seek bar's units, which loadTrack sets as duration seconds × 1000; e.g.
	 * halfway through a 90 s track gives 45000. Returns 0 with no seek bar.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}

	/**
	 * The playlist is handed to the service first so the PLAY intent's TRACK_INDEX refers to it.
	 * Assets play at once; a remote non-live item plays from the cache if stored, streams in
	 * STREAM mode, and otherwise starts a download when canDownload allows it.
	 */
	private void playCurrentTrack(PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hand this playlist to the audio service
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoResume(true);
			}

			// Play the specified track
			final AudioItem selectedItem = playlist.getItem(trackIndex);
			if (selectedItem != null)
			{
				if (selectedItem.isAsset() || selectedItem.isAsset())
				{
					Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
					// The current seek position goes both into SEEK_TO and into the cache, so
					// playback resumes where the bar stands.
					final int seekPosition = getSeekProgress();
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(selectedItem.uri, seekPosition);
					updateStatus(CacheState.PLAYING);
					startPlayService(intent);
				}
				else if (!selectedItem.type.isLiveStream())
				{
					if (selectedItem.isRemote())
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.getItem(selectedItem.uri).cached)
							{
								// File is already in the cache
								Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
								final int seekPosition = getSeekProgress();
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(selectedItem.uri, seekPosition);
								// A cached file shows STREAMING only if the service is already
								// streaming this very file; otherwise it shows PLAYING.
								if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
									updateStatus(CacheState.STREAMING);
								else
									updateStatus(CacheState.PLAYING);
								startPlayService(intent);
							}
							else
							{
								if (playerType == PlayerType.STREAM)
								{
									// Streaming the file
									Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
									final int seekPosition = getSeekProgress();
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
									audioCacheService.setProgress(selectedItem.uri, seekPosition);
									// The reverse of the cached case: PLAYING only if the service
									// already plays this file without streaming, STREAMING
									// otherwise.
									if (audioService != null && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming())
										updateStatus(CacheState.PLAYING);
									else
										updateStatus(CacheState.STREAMING);
									startPlayService(intent);
								}
								else
								{
									if (canDownload(selectedItem.uri))
									{
										// Start downloading the file
										final String fileUri = selectedItem.uri;
										// A null or empty URI starts nothing and shows no message.
										if (fileUri == null || fileUri.length() <= 0)
											;
										else if (CacheSettings.isCacheEnabled())
										{
											// The seek position is stored before download(fileUri,
											// true); a false return shows a toast, and a disabled
											// cache shows a storage message instead.
											audioCacheService.setProgress(selectedItem.uri, getSeekProgress());
											if (!audioCacheService.download(fileUri, true))
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										else
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
						else
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns "" when there is no playlist or item; callers compare URIs against it, and
	 * isCurrentFile and the receivers reject empty URIs so "" never matches.
	 */
	private String getCurrentFileUri()
	{
		String uri = "";
		if (playlist != null)
		{
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
				uri = currentItem.uri;
		}
		return uri;
	}

	private boolean isCurrentFile(final String uri)
	{
		return (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri()));
	}

	private void updateStatus(CacheState status)
	{
		if (statusView == null)
			statusView = findViewById(R.id.status_text);
		if (statusView != null)
		{
			// STOPPED and READY clear the status line; every other state shows its own label.
			if (status == CacheState.STOPPED || status == CacheState.READY)
				statusView.setText("");
			else
				statusView.setText(status.getLabel(this));
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusView == null)
			statusView = findViewById(R.id.status_text);
		if (statusView != null)
			statusView.setText(message);
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Fills the episode pane for one index and makes it the shown track. An index with no item
	 * leaves trackIndex and the pane unchanged.
	 */
	private void loadTrack(int trackPosition)
	{
		if (playlist != null)
		{
			final AudioItem loadedItem = playlist.getItem(trackPosition);
			if (loadedItem != null)
			{
				trackIndex = trackPosition;

				final String trackName = loadedItem.title;
				final String trackDescription = loadedItem.description;
				String createDateString = "";
				if (loadedItem.date != null && loadedItem.date.length() > 0)
				{
					// A parsable date becomes a relative span at minute resolution; an unparsable
					// one is shown as the raw string, and a missing one hides the date view.
					final Date createDate = DateParser.parse(loadedItem.date);
					Date currentTime = new Date();
					if (createDate != null)
						createDateString = DateUtils.getRelativeTimeSpanString(createDate.getTime(), currentTime.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						createDateString = loadedItem.date;
				}

				final String artist = "";

				// Title
				final TextView titleText = findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackName);

				// Track
				final TextView trackText = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// trackIndex is zero-based, so index 0 of a 12-item playlist reads with 1 and
					// 12.
					String trackSummary = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackSummary);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null)
					trackText.setVisibility(View.GONE);

				// Created date
				final TextView dateText = findViewById(R.id.date_text);
				if (createDateString != null && createDateString.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(createDateString);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else if (dateText != null)
					dateText.setVisibility(View.GONE);

				// Description
				TextView descriptionView = findViewById(R.id.description_text);
				if (descriptionView != null)
				{
					// A null description shows the no_description string rather than an empty
					// pane.
					if (trackDescription != null)
						descriptionView.setText(trackDescription);
					else
						descriptionView.setText(getString(R.string.no_description));
				}

				// Artist
				TextView artistLabel = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				if (artist.length() > 0)
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistLabel != null)
						artistLabel.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Status comes from the cache first; the playback branches below may replace it.
				updateCacheState(loadedItem.uri);

				CacheState cacheState;
				if (audioCacheService != null)
					cacheState = audioCacheService.getState(loadedItem.uri);
				else
					cacheState = CacheState.NONE;
				// Hide the download progress bar if this file isn't being downloaded
				if (cacheState != CacheState.DOWNLOADING)
					hideDownloadProgress();
				updateSeekProgressFromCache(loadedItem.uri);

				// Length - size of the seek bar is based on this
				if (loadedItem.duration > 0)
				{
					final int trackLengthInSeconds = loadedItem.duration;
					final String lengthText = TimeFormatter.formatSeconds(trackLengthInSeconds);
					setTotalTimeText(lengthText);
					if (getSeekBar() != null)
						seekBar.setMax(trackLengthInSeconds * 1000);
				}

				updatePlayMenuItem();
				updateCacheMenuItems();

				// Syncs buttons, blinking and status with the service's playback state, using the
				// same per-state steps as the STATE_CHANGED broadcast.
				if (audioService != null)
				{
					setPlayButtonsVisible(audioService.isPlaying());
					final AudioService.PlaybackState playbackState = audioService.getState();
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlinking();
						// resolveCacheState keeps the cache's state and falls back to PLAYING only
						// when the cache reports NONE.
						updateStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						updateStatus(CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						updateStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						// Check the cache state
						boolean doNotShowProgress = false;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								if (audioCacheService != null)
								{
									if (audioCacheService.getItem(item.uri).cached)
										doNotShowProgress = true;
								}
							}
							else
								doNotShowProgress = true;
						}
						if (doNotShowProgress == false)
							setStatusMessage(getString(R.string.buffering));
					}
				}

				getString(R.string.Podcast35117_activity_title);
				// Analytics category combines the podcast label looked up by podcastId; the action
				// is Show Track and the label is the track title.
				Analytics.trackEvent("Podcast (" + TrackLabels.getLabel(this, podcastId) + ")", "Show Track", trackName);
			}
		}
	}

	private void updatePlayMenuItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			// Same rule as onPrepareOptionsMenu; the menu is rebuilt only when visibility actually
			// changes.
			final boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (visible != shouldBeVisible)
			{
				gotoCurrentTrackItem.setVisible(shouldBeVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void updateCacheMenuItems()
	{
		// Changes are collected in one flag so the menu is rebuilt at most once per call.
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null)
		{
			final String uri = getCurrentFileUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean itemIsCached = (item != null) && item.isRemote() && !audioCacheService.getItem(uri).cached;
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				final boolean shouldBeVisible = itemIsCached && canDownload(uri);
				if (visible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel shows only while the state is DOWNLOADING.
				final boolean shouldBeVisible = itemIsCached && (audioCacheService != null && audioCacheService.getState(uri) == CacheState.DOWNLOADING);
				if (visible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				final boolean shouldBeVisible = (item != null) && item.isRemote() && audioCacheService.getItem(getCurrentFileUri()).cached;
				if (visible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					invalidate = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate)
			invalidateOptionsMenu();
	}

	/**
	 * Example: with no cache service, or a cache state of NONE, the default is returned; a cache
	 * state of DOWNLOADED is returned as is.
	 */
	private CacheState resolveCacheState(final String uri, final CacheState defaultState)
	{
		CacheState cacheState = (audioCacheService != null) ? audioCacheService.getState(uri) : CacheState.NONE;
		if (cacheState == CacheState.NONE)
			cacheState = defaultState;
		return cacheState;
	}

	private void updateCacheState(final String uri)
	{
		if (audioCacheService != null)
		{
			final CacheState cacheState = audioCacheService.getState(uri);
			updateStatus(cacheState);
		}
	}

	private void updateSeekProgressFromCache(final String uri)
	{
		if (audioCacheService != null)
		{
			final int seekPosition = audioCacheService.getProgress(uri);
			// Only a positive stored position moves the bar; 0 leaves the bar and time text as
			// they were.
			if (seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	private void refreshPlaybackUi()
	{
		// Always looked up fresh, since onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			final boolean matchesCurrentPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
			final boolean matchesCurrentFile = matchesCurrentPlaylist && audioService.getPlaylist().getCurrentIndex() == trackIndex;
			// When the service holds the shown track, max, position and total time come from the
			// service in milliseconds; otherwise the bar shows the stored cache position.
			if (audioService.hasTrack() && matchesCurrentFile)
			{
				// Length - size of the seek bar is based on this
				final int trackLengthInMilliseconds = audioService.getDuration();
				seekBar.setMax(trackLengthInMilliseconds);

				int seekPos = audioService.getCurrentPosition();
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				final int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTimeText(TimeFormatter.format(duration));
				else
					setTotalTimeText("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Update SeekBar according to the cached position
				final AudioItem selectedItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && selectedItem != null)
				{
					final int seekPosition = audioCacheService.getProgress(selectedItem.uri);
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// Installed on every refresh, replacing the previous listener.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// A user drag seeks the service only when it is on the shown track, but the
					// time text and stored progress update in either case, so a later play starts
					// from the new point.
					if (fromUser && audioService != null)
					{
						final boolean matchesCurrentPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
						final boolean matchesCurrentFile = matchesCurrentPlaylist && audioService.getPlaylist().getCurrentIndex() == trackIndex;
						if (matchesCurrentFile)
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileUri(), progress);
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			boolean playing = audioService.isPlaying();
			// The pause button shows only when the service is playing and on the shown track.
			setPlayButtonsVisible(playing && matchesCurrentFile);
		}
	}

	private void setPlayButtonsVisible(final boolean playing)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		// While playing, a tap anywhere on the buttons area pauses; otherwise it plays.
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClick : playClick);
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void startPlayService(Intent intent)
	{
		// The intent starts the service; if it is not yet bound, a bind follows and
		// onServiceConnected refreshes the UI, else the refresh happens now.
		startService(intent);
		if (!audioServiceConnected)
		{
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			refreshPlaybackUi();
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Stopping also forces the time view visible, so it does not stay hidden at an off phase
		// of the blink.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the current time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick sets the view from blinkVisible and then flips it, so successive ticks
			// alternate visible and invisible.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs while the service plays or is paused; the bar updates only if the service is on
			// the shown track.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				final boolean matchesCurrentPlaylist = (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
				final boolean matchesCurrentFile = matchesCurrentPlaylist && audioService.getPlaylist().getCurrentIndex() == trackIndex;
				if (matchesCurrentFile)
				{
					final int seekPos = audioService.getCurrentPosition();
					if (seekPos > 0)
					{
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				// Reposting only while playing ends the loop once playback pauses or stops, or
				// once onStop clears seekBar.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

// --------------------------------------------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				// Playlist state has changed
				String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				// The broadcast counts only when its player type is 2, the playlist's current
				// index is the shown track, and its item is the playlist's current item; any other
				// state change resets this screen's controls.
				int playerType = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.dalvitix.dev3.englishaudiobible.extra.CURRENT_ITEM");

				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must name a PlaybackState constant, as valueOf accepts no
					// other string.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					setPlayButtonsVisible(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshPlaybackUi();
						stopBlinking();
						updateStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						updateStatus(CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						updateStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						// Check the cache state
						boolean doNotShowProgress = false;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								if (audioCacheService != null)
								{
									if (audioCacheService.getItem(item.uri).cached)
										doNotShowProgress = true;
								}
							}
							else
								doNotShowProgress = true;
						}
						if (doNotShowProgress == false)
							setStatusMessage(getString(R.string.buffering));
					}
					// Reaching Playing can change which track is current, so the go-to-current
					// item is rechecked.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updatePlayMenuItem();
				}
				else
				{
					// A state change for some other track returns the pane to a stopped look: bar
					// at 0, play button, no blinking.
					resetProgress();
					setPlayButtonsVisible(false);
					stopBlinking();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position of the file has changed (is being played or streamed)
				final String fileUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
				// Positions for other files are ignored; a match moves the bar and stores the
				// position as the file's cache progress.
				if (isCurrentFile(fileUri))
				{
					int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(fileUri, position);
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now playing text isn't shown on this screen
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
				// Handle the track changed event
				final int iTrackIndex = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", -1);
				// The screen follows the service to its new track while it plays this playlist. A
				// repeat broadcast for the track already shown causes no reload.
				if (iTrackIndex != trackIndex && isPlaylistActive())
					loadTrack(iTrackIndex);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action) && audioService != null)
			{
				// Only reported while bound to the service.
				updateStatus(CacheState.ERROR);
			}
		}
	}

// --------------------------------------------------------------------------------------------------------------------

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String actionName = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS".equals(actionName))
			{
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				// Progress for other files is ignored, and empty URIs never match.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					final long bytesWritten = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0);
					// A known total gives an "x of y" message and a bar in progress units, hidden
					// once progress reaches max; an unknown total shows only the bytes written.
					if (totalBytes > 0)
					{
						setStatusMessage(TimeFormatter.formatProgress(context, bytesWritten, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						final int progress = TimeFormatter.toProgressUnits(bytesWritten);
						final int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusMessage(TimeFormatter.formatBytes(context, bytesWritten, context.getString(R.string.downloading_x_bytesize)));
					updateCacheMenuItems();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED".equals(actionName))
			{
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// A cancelled download shows the CANCELLED label, hides the bar and
					// re-evaluates the download items.
					updateStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR".equals(actionName))
			{
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					final String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
					// A non-empty error message is shown as text; without one the generic ERROR
					// label is used.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatus(CacheState.ERROR);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

// --------------------------------------------------------------------------------------------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String actionName = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(actionName))
			{
				final String cacheName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
				// Either of the two cache files this screen selects triggers a menu update; other
				// cache names are ignored.
				if (cacheName != null && (cacheName.equals("audio_cache.dat") || cacheName.equals("Podcast35117_cache.dat")))
					updateCacheMenuItems();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING".equals(actionName))
			{
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
					updateCacheMenuItems();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(actionName) || "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(actionName))
			{
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// DOWNLOADED and ALREADY_IN_CACHE are handled alike: bar hidden, menus
					// updated, status shown as downloaded.
					hideDownloadProgress();
					updateCacheMenuItems();
					updateStatus(CacheState.DOWNLOADED);

					// Update the cache status to reflect downloading is complete
					if (fromUri != null && audioCacheService != null && playlist != null)
					{
						// position stays -1 when the audio service is not on this track. In that case only
						// the state is written, and the stored position for the URI is left as it was.
						int position = -1;
						if (isCurrentTrack())
							position = audioService.getCurrentPosition();
						if (position != -1)
							audioCacheService.setProgressAndState(fromUri, position, CacheState.DOWNLOADED);
						else
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(actionName))
			{
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					// The deleted notice stays for 4500 ms, then the runnable restores a status
					// from the playback state, or from the cache state when the service is idle or
					// unbound.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										updateStatus(CacheState.PLAYING);
									else if (audioService.isPaused())
										updateStatus(CacheState.PAUSED);
									else if (audioCacheService != null)
										updateStatus(audioCacheService.getState(getCurrentFileUri()));
								}
								else
								{
									if (audioCacheService != null)
										updateStatus(audioCacheService.getState(getCurrentFileUri()));
								}
								updateCacheMenuItems();
							}
						}, 4500L);
					}
					// The toast appears immediately, independent of the delayed status restore.
					Toast.makeText(Podcast35117_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(actionName))
			{
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					updateStatus(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(actionName))
			{
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					final String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatus(CacheState.ERROR);
					updateCacheMenuItems();
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(actionName))
			{
				// Status changes carry the URI in the FILE extra rather than FROM_URI.
				final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
				{
					final String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATUS");
					if (statusString != null)
					{
						// STATUS must name a CacheState constant, as valueOf accepts no other
						// string.
						CacheState state = CacheState.valueOf(statusString);
						updateStatus(state);
						updateCacheMenuItems();
					}
				}
			}
		}
	}
}
