/*
 * Shows one episode of a podcast playlist and drives its playback and download from that screen.
 * onStart gets the playlist from Podcast18299_PlaylistManager and draws the episode at trackIndex
 * through showTrack. It then binds AudioService and AudioCacheService and registers three local
 * broadcast receivers; onStop saves the cache and releases the bindings and receivers it holds.
 * Commands reach the services by direct calls while bound, or as startService intents carrying
 * action strings. The services answer with broadcasts, which the receivers turn into seek bar,
 * button, status text and menu updates, all read from the shared playlist, trackIndex and the two
 * service references, any of which may be null or -1.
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

import java.util.Date;

public class Podcast18299_Episode extends AndromoActivity {

	/**
	 * Stays -1 until onCreate resolves it through TrackLabels; showTrack only uses it to build the
	 * analytics category label.
	 */
	int podcastId = -1;
	private static ActivityHelper activityHelper = new ActivityHelper();
	/**
	 * Static and false as shown, so onPrepareOptionsMenu hides the download, cancel and delete
	 * items, and the context menu leaves out the download entries 11 and 12.
	 */
	private static boolean downloadEnabled = false;
	
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the play and pause buttons; updatePlayPauseButtons swaps its click listener
	 * so a tap on the whole area plays or pauses.
	 */
	private View buttonsView;

	private LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Flipped by statusBlinker on every tick to alternate the current time text between visible
	 * and invisible.
	 */
	private boolean statusBlinkOn;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist, -1 while none is shown. Only showTrack sets it from
	 * a valid item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * audioServiceConnected becomes true in onServiceConnected; audioBindRequested is set before
	 * bindService so onStart does not bind again while a connection is pending, and onStop unbinds
	 * if either flag is set.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindRequested;

	private int headerColor;
	/**
	 * Kept true, so onCreateOptionsMenu shows the share item as an action with an icon instead of
	 * removing it.
	 */
	private boolean shareVisible = true;
	/**
	 * Menu items found in onCreateOptionsMenu and kept so updateGotoMenuItem and updateMenuItems
	 * can change visibility outside the menu callbacks; they are null until the menu is built, so
	 * every use checks them.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Same pattern as the audio flags; onStop clears both, but only when the binding has
	 * connected.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	/**
	 * Reloaded from PodcastPreferences on each onStart; startPlayback uses it to decide whether an
	 * uncached remote episode streams or downloads first.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Main-thread handler used by the DELETED broadcast to restore the status text after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * ARGB colour for icons and texts until applyThemeColor finds one in the toolbar theme.
	 */
	private int themeColor = 0xdfffffff;

	/**
	 * The listeners are built in the constructor so they exist before onCreate and
	 * updatePlayPauseButtons attach them.
	 */
	public Podcast18299_Episode() {
		playClickListener = new PlayClickListener();
		pauseClickListener = new PauseClickListener();
	}

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.isEnabled(this, "none");
		
	}
	
	@Override
	public final String[] getActivityClasses() {
		String[] classes = this.getResources().getStringArray(
				R.array.activity_000_classes);
		
		return classes;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast18299_activity_title);
	}

	@Override
	protected final boolean isRootActivity() {
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Podcast Episode";
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Sets up views and listeners only; playlist loading, service binding and receivers are left
	 * to onStart so they follow the start and stop cycle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Podcast18299_activity_title);

		// inflate the music controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The stub is swapped for the episode_controls layout. With an inflated id of NO_ID the
		// inflated root keeps the id from its own layout, and once inflated the stub is gone,
		// hence the null check.
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			musicControls.setInflatedId(View.NO_ID);
			View musicControlsView = musicControls.inflate();
			if (musicControlsView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Play, pause and their container are all registered for the context menu, so a long press
		// on any of them opens the menu built in onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved once per instance; a value other than -1 skips the lookup.
		if (podcastId == -1) {
			podcastId = TrackLabels.getId(this, "com.dalvitix.dev3.englishaudiobible.Podcast18299");
		}

		// Restores the index saved under "Track". The track is drawn here only if a playlist is
		// already held; otherwise onStart fetches the playlist and draws trackIndex.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			// get track index from extras
			Intent intent = getIntent();
			if (intent != null) {
				// A missing TRACK_INDEX extra yields -1, and showTrack draws nothing when the
				// playlist has no item at the index it gets.
				int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast18299_PlaylistManager.getPlaylist();
				showTrack(extraTrackIndex);
			}
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		// While this screen is in front, the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyThemeColor to take the text colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * A colour of -1 means look the colour up: the toolbar theme attribute is resolved and its
	 * text colour used, and if the attribute resolves to 0 the previous themeColor stays. Any
	 * other value is used as is. SRC_IN tints only the opaque pixels of the play and pause icons,
	 * so they keep their shape and take the new colour. For example, applyColors(primary, -1)
	 * repaints the backgrounds but keeps the theme's text colour.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int attrColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attrColor != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrColor));
			}
		} else {
			themeColor = color;
		}

		ImageView imgPlay = (ImageView) findViewById(R.id.play);
		if (imgPlay != null) {
			imgPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView imgPause = (ImageView) findViewById(R.id.pause);
		if (imgPause != null) {
			imgPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txtCurrent = (TextView) findViewById(R.id.time_current);
		if (txtCurrent != null) {
			txtCurrent.setTextColor(themeColor);
		}
		TextView txtStatus = (TextView) findViewById(R.id.status_text);
		if (txtStatus != null) {
			txtStatus.setTextColor(themeColor);
		}
		TextView txtTotal = (TextView) findViewById(R.id.time_total);
		if (txtTotal != null) {
			txtTotal.setTextColor(themeColor);
		}
		TextView txtTrack = (TextView) findViewById(R.id.track_text);
		if (txtTrack != null) {
			txtTrack.setTextColor(themeColor);
		}
		TextView txtDate = (TextView) findViewById(R.id.date_text);
		if (txtDate != null) {
			txtDate.setTextColor(themeColor);
		}
	}

	@Override
	protected final void applyColors(int primaryColor, int colorTheme) {
		// -1 leaves the backgrounds as they are; any other value is stored in headerColor and
		// painted behind the controls and the episode header.
		if (primaryColor != -1) {
			headerColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(headerColor);
			}
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(headerColor);
			}
		}

		applyThemeColor(colorTheme);
	}

	/**
	 * Order matters: the playlist and track are drawn first, then the play mode is read, then both
	 * services are bound, then receivers are registered, and last the seek bar is synced. Bindings
	 * complete asynchronously, so the connection callbacks redraw whatever depends on the
	 * services.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast18299_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			// A restored trackIndex wins over the intent extra; an extra of -1 draws nothing.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int extraTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (extraTrackIndex != -1) {
						showTrack(extraTrackIndex);
					}
				}
			}
		}

		playbackMode = PodcastPreferences
				.getDefaultPlayMode(this);

		// The audio service is only bound here, not started, with the START action and player type
		// extra 2. BIND_AUTO_CREATE creates it if needed; startPlayerService starts it once
		// playback is asked for.
		if (!audioServiceConnected && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);

			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after onStop unbinds.
		// BIND_IMPORTANT raises its priority while this screen is bound.
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When a binding is already live, the same cache selection and merge as in the
			// connection callback are done again.
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadForMerge("Podcast18299_cache.dat");
			}
		}

		// register audio receiver
		if (audioServiceReceiver == null) {
			// Each receiver is created only if its field is null, and onStop unregisters it and
			// nulls the field, so one start and stop pair registers each receiver once.
			// LocalBroadcastManager delivers only broadcasts sent inside this process.
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// register file downloader receiver
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		// register audio cache service receiver
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// onStop cleared seekBar, so this looks the view up again and fills it from the service or
		// the saved cache position.
		updateSeekBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls see it. The playlist is replaced only
		// when the manager returns one, and -1 leaves the shown track unchanged.
		if (intent != null) {
			setIntent(intent);
			Playlist temp = Podcast18299_PlaylistManager.getPlaylist();
			if (temp != null) {
				playlist = temp;
			}
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
				showTrack(intentTrackIndex);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The save request runs before the reference is nulled below, so it still sees the bound
		// cache service.
		AudioCacheService.requestSave(this, audioCacheService);

		// A pending binding is unbound too, because bindService registers the connection even
		// before onServiceConnected fires.
		if (audioServiceConnected || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing the views makes the next start look them up again. With seekBar null,
		// progressUpdater stops rescheduling itself on its next run.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		// Stops the blink timer so it no longer toggles the time text once the screen is gone.
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		// Read back in onCreate to redraw the same episode after recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Items are kept for later visibility changes; share is shown as an action with an icon,
		// or removed when shareVisible is false.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareVisible) {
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

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is shown only when the service holds this same playlist, the
		// playlist has a current index, and that index is not the one shown. For example, service
		// at index 4 and screen at index 2 gives visible; both at 2 gives hidden.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentPlaylistTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem
						.setVisible(isCurrentPlaylist
								&& currentPlaylistTrackIndex != -1
								&& currentPlaylistTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// An item counts as a URL source only when it is remote and not downloaded yet. The
			// download and cancel items depend on it, the delete item on the item being downloaded.
			boolean isUrlSource = item != null && item.isRemote()
					&& !audioCacheService.getItem(fromUri).cached;

			// Download needs an uncached remote item in a state canDownload accepts; cancel needs
			// it queued or downloading; delete needs the cached file.
			if (downloadItem != null) {
				downloadItem.setVisible(isUrlSource
						&& canDownload(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isUrlSource
						&& isDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem
						.setVisible(audioCacheService
										.getItem(getCurrentUri()).cached);
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Jumps the screen to the playlist's current index, or shows a toast when there is no
		// current track or no playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int currentPlaylistTrackIndex = playlist.getCurrentIndex();
				if (currentPlaylistTrackIndex != -1) {
					showTrack(currentPlaylistTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}

			return true;
		case R.id.preferences:
			// show preferences
			Intent prefsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefsIntent);
			return true;
		case R.id.rewind:
			// Rewind moves the service to 0 and clears the saved position of the playlist's
			// current item, which may not be the shown episode. The seek bar is reset only when
			// the shown episode is the one playing.
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			return true;
		case R.id.stop:
			// The stop request goes to the service as an intent even while bound.
			if (isPlaylistActive()) {
				Intent audioIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}

			return true;
		case R.id.share:
			// Builds "title (artist, album, date) uri", leaving out empty parts and dates
			// DateParser cannot read. For example, artist A, no album and a valid date D give "T
			// (A, D) U"; only an album B gives "T (B) U". Without a playlist the activity title is
			// shared; with a playlist but no item at trackIndex the shared title is empty.
			String shareText = "";
			String title = getTitle().toString();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					shareText = audioItem.title;
					String artist = audioItem.artist;
					String album = audioItem.album;
					String date = audioItem.date;

					boolean hasArtist = (artist != null && artist.length() > 0) ? true
							: false;
					boolean hasAlbum = (album != null && album.length() > 0) ? true
							: false;
					boolean hasDate = (date != null && date.length() > 0) ? true
							: false;

					if (hasArtist || hasAlbum || hasDate) {
						shareText = shareText + " (";
						if (hasArtist) {
							shareText = shareText + artist;
							if (hasAlbum) {
								shareText = shareText + ", " + album;
							}
							if (hasDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									shareText = shareText
											+ ", "
											+ DateUtils.formatDateTime(this,
													dateValue.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							shareText = shareText + album;
							if (hasDate) {
								Date dateValue = DateParser.parse(date);
								if (dateValue != null) {
									shareText = shareText
											+ ", "
											+ DateUtils.formatDateTime(this,
													dateValue.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							Date dateValue = DateParser.parse(date);
							if (dateValue != null) {
								shareText = shareText
										+ DateUtils
												.formatDateTime(
														this,
														dateValue.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						shareText = shareText + ")";
					}

					shareText = shareText + " ";
					shareText = shareText + audioItem.uri;
				}

				title = shareText;
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to, title));
			startActivity(shareIntent);
			return true;
		case R.id.download:
			// Calls the bound cache service directly; otherwise a DOWNLOAD intent with AUTOPLAY
			// false starts the service with the same request.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				Intent intent = new Intent(
						"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.cancel_download:
			// Cancel has no intent fallback; it acts only while the cache service is bound.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent intent = new Intent(
						"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
						getCurrentUri());
				startService(intent);
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds an item only if its id is not already present, so repeated calls for one id add it
	 * once, in group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, stringId);
		}
	}

	/**
	 * Nothing beyond the header is added unless the cache service is bound and a playlist is held.
	 * Ids 11 to 19 are the same numbers onContextItemSelected switches on, so a change to one must
	 * be matched in the other.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean isUrlSource = item != null && item.isRemote()
					&& !audioCacheService.getItem(getCurrentUri()).cached;
			// Remote items not yet cached get the download, cancel, stream, pause and stop
			// entries; local or cached items get play, pause and stop.
			if (isUrlSource) {
				// download items
				// hide download items if downloading not allowed
				if (downloadEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isDownloading(getCurrentUri())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				String fromUri = getCurrentUri();
				CacheItem.CacheState status = CacheItem.CacheState.NONE;
				if (audioCacheService != null) {
					status = audioCacheService.getState(fromUri);
				}
				// Stream is offered when the cache state is none of streaming, downloading,
				// downloaded, playing or paused; the unbound default NONE offers it.
				boolean isStream = (status != CacheItem.CacheState.STREAMING
						&& status != CacheItem.CacheState.DOWNLOADING
						&& status != CacheItem.CacheState.DOWNLOADED
						&& status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED);
				if (isStream) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}

				// add pause option only if this is the correct track and the
				// audio service is playing the correct playlist
				if (isCurrentTrackActive()
						&& audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}

				// add stop option only if this is the correct track and the
				// audio service is playing or paused the correct playlist
				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService
								.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService != null) {
					// add play option unless this track is already playing
					if (!isCurrentTrackActive()
							|| !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}

					// add pause option only if this is the correct track and
					// the audio service is playing the correct playlist
					if (isCurrentTrackActive()
							&& audioService.isPlaying()) {
						addMenuItem(menu, 16,
								R.string.audio_context_menu_pause);
					}

					// add stop option only if this is the correct track and the
					// audio service is playing or paused the correct playlist
					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItem(menu, 17,
								R.string.audio_context_menu_stop);
					}
				} else {
					// add play option unless this track is already playing
					if (!isCurrentTrackActive()
							|| !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								R.string.audio_context_menu_play);
					}
				}
			}

			// Rewind appears only when the seek bar shows a position past 0.
			if (seekBar != null) {
				if (seekBar.getProgress() > 0) {
					addMenuItem(menu, 18,
							R.string.audio_context_menu_rewind);
				}
			}

			if (audioCacheService.getItem(getCurrentUri()).cached) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean actionProcessed = true;
		switch (item.getItemId()) {
		// Builds a PendingIntent for this track with a fresh request code from
		// RequestCodes.next(). PendingIntents that differ only in extras are otherwise treated as
		// the same one, and a new code keeps each download's autoplay target separate. The intent
		// goes to startDownload while bound, or as AUTOPLAY_INTENT on a DOWNLOAD intent.
		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					int requestCode = RequestCodes.next();
					PendingIntent playDownloadedIntent = Podcast18299.createTrackIntent(
							this, playlist, trackIndex, audioItem.title, requestCode);
	
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentUri(), false,
								true, playDownloadedIntent);
					} else {
						Intent intent = new Intent(
								"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
								getCurrentUri());
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
						intent.putExtra(
								"com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
								playDownloadedIntent);
						startService(intent);
					}
	
					getString(R.string.Podcast18299_activity_title);
					Analytics.trackEvent("Podcast Episode", "Play", "Podcast18299");
				}
			}
			break;
		case 12:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentUri(), false);
			} else {
				Intent intent = new Intent(
						"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 13:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentUri());
			}
			break;
		case 14: {
			// Streams whatever the play mode preference says, whereas entry 15 follows
			// playbackMode.
			startPlayback(PlayerType.STREAM);

			getString(R.string.Podcast18299_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18299");
		}
			break;
		case 15: {
			startPlayback(playbackMode);

			getString(R.string.Podcast18299_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18299");
		}
			break;
		case 16:
			// Pauses only when the shown episode is the one the service is on.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 17:
			if (isPlaylistActive()) {
				Intent audioIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}
			break;
		case 18: {
			// Same rewind steps as the options menu rewind.
			if (isPlaylistActive()) {
				audioService.seekTo(0);

				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
		}
			break;
		case 19:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent intent = new Intent(
						"com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
						getCurrentUri());
				startService(intent);
			}
			break;
		default:
			// Ids not handled here go to the base class, and its answer becomes the result.
			actionProcessed = super.onContextItemSelected(item);
			break;
		}

		return actionProcessed;
	}

	/**
	 * Looks the view up only while the field is null; onStop nulls it so a restarted screen finds
	 * the current view.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service is bound and holds this same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService
				.getPlaylist()));
	}

	/**
	 * Adds to isPlaylistActive the rule that the service's current index equals trackIndex, so it
	 * means this very episode is loaded in the player.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex);
	}

	/**
	 * False while unbound. Otherwise any state but queued, downloading, downloaded or playing
	 * allows a download, so NONE, CANCELLED and ERROR do.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fromUri);
		return (status != CacheItem.CacheState.QUEUED
				&& status != CacheItem.CacheState.DOWNLOADING
				&& status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING);
	}

	/**
	 * Counts queued and downloading only; false while unbound.
	 */
	private boolean isDownloading(String fromUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getState(fromUri);
		return (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
	}

	/**
	 * Acts only when the service is on this episode. The cache state is set to PAUSED before the
	 * PAUSE intent so the stored state is already paused when the service reacts.
	 */
	private void pausePlayback() {
		boolean isCurrentPlaylist = (audioService != null
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& audioService.getPlaylist().getCurrentIndex() == trackIndex);

		if (isCurrentPlaylist) {
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PAUSE",
					null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * The seek bar position becomes the SEEK_TO offset of a new play request, 0 when there is no
	 * bar.
	 */
	private int getSeekProgress() {
		int seekOffset = 0;
		if (getSeekBar() != null) {
			seekOffset = seekBar.getProgress();
		}
		return seekOffset;
	}

	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			startPlayback(playbackMode);

			getString(R.string.Podcast18299_activity_title);
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast18299");

		}
	}

	/**
	 * Needs a valid trackIndex. A bound service first gets this playlist, player type 2 and auto
	 * resume. Asset items play at once from the seek bar offset. Remote items that are not live
	 * streams play the cached file if there is one, stream when playerType is STREAM, or else
	 * start a download with autoplay. Each play path stores the offset in the cache before sending
	 * the PLAY intent.
	 */
	private void startPlayback(PlayerType playerType) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoResume(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isAsset() || item.isAsset()) {
					// Asset playback needs no cache service; the offset is stored only if the
					// cache is bound.
					Intent audioIntent = new Intent(
							"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
							trackIndex);
					audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
							2);
					int seekOffset = getSeekProgress();
					audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO",
							seekOffset);
					if (audioCacheService != null) {
						audioCacheService.setProgress(item.uri, seekOffset);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startPlayerService(audioIntent);
				} else if (!item.type.isLiveStream()) {
					if (item.isRemote()) {
						if (audioCacheService != null) {
							String itemUri = item.uri;
							// The file is cached, so the PLAY intent uses the local copy.
							if (audioCacheService.getItem(itemUri).cached) {
								Intent audioIntent = new Intent(
										"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
										getApplicationContext(),
										AudioService.class);
								audioIntent.putExtra(
										"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
								audioIntent.putExtra(
										"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
										2);
								int seekOffset = getSeekProgress();
								audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekOffset);
								audioCacheService.setProgress(item.uri, seekOffset);

								// The label stays STREAMING only when the service is already
								// streaming this same file, as a resumed stream keeps streaming;
								// otherwise PLAYING is shown.
								if (audioService != null
										&& audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()) {
									setStatusText(CacheItem.CacheState.STREAMING);
								} else {
									setStatusText(CacheItem.CacheState.PLAYING);
								}
								
								startPlayerService(audioIntent);
							} else {
								// Not cached and in stream mode: plays from the URL. The label is
								// the mirror of the cached case; it shows PLAYING only if the
								// service already plays this file from a non-streamed source.
								if (playerType == PlayerType.STREAM) {
									Intent audioIntent = new Intent(
											"com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
											getApplicationContext(),
											AudioService.class);
									audioIntent.putExtra(
											"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
											trackIndex);
									audioIntent.putExtra(
											"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
											2);
									int seekOffset = getSeekProgress();
									audioIntent.putExtra(
											"com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO",
											seekOffset);
									audioCacheService.setProgress(item.uri,
											seekOffset);
									if (audioService != null
											&& audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
											&& !audioService.isStreaming()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else {
										setStatusText(CacheItem.CacheState.STREAMING);
									}
									
									startPlayerService(audioIntent);
								} else {
									// Download mode: the download starts only when canDownload
									// allows it, the URI is not empty and the cache is enabled.
									// download(fromUri, true) returning false shows a toast, as
									// does a disabled cache.
									if (canDownload(item.uri)) {
										String fromUri = item.uri;
										if (fromUri != null && fromUri.length() > 0) {
											if (CacheSettings.isCacheEnabled()) {
												int seekOffset = getSeekProgress();
												audioCacheService.setProgress(item.uri, seekOffset);
												if (!audioCacheService.download(fromUri,
														true)) {
													Toast.makeText(
															this,
															R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG)
															.show();
												}
											} else {
												Toast.makeText(
														this,
														R.string.error_external_storage_not_available,
														Toast.LENGTH_LONG)
														.show();
											}
										}
									}
								}
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the shown episode's URI, or "" when there is no playlist or no item at trackIndex;
	 * the receivers compare broadcast URIs against it.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Empty or null names never match, so an event without a file never counts as the shown
	 * episode.
	 */
	private boolean isCurrentFile(String fileName) {
		return fileName != null && fileName.length() > 0
				&& fileName.equals(getCurrentUri());
	}

	/**
	 * STOPPED and READY clear the text; any other state shows its label from getLabel.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			// find the status text view
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Shows free text such as buffering, byte counts or errors in place of a state label.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Found lazily like the other views; called whenever the shown episode is not downloading.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the item at the given index and makes it trackIndex; when the playlist has no item
	 * there, nothing changes. Title, index, date and description are filled first, then cache
	 * status, download bar, saved position and duration, then the menu and the status mirrored
	 * from the service, and last an analytics event.
	 */
	private void showTrack(int extraTrackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(extraTrackIndex);
			if (item != null) {
				String dateStr = "";

				trackIndex = extraTrackIndex;

				String title = item.title;
				String description = item.description;

				// A parsed date becomes a relative span at minute resolution against now, with
				// abbreviated wording; a date DateParser cannot read is shown as the raw string.
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();

					if (date != null) {
						dateStr = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateStr = item.date;
					}
				}

				TextView txtTitle = (TextView) findViewById(R.id.title_text);
				if (txtTitle != null) {
					txtTitle.setText(title);
				}
				
				TextView txtTrackIndex = (TextView) findViewById(R.id.track_text);

				String trackText = "";
				if (trackIndex != -1 && playlist != null) {
					// The shown number is one-based: index 0 in a 12-item playlist passes 1 and 12
					// to the x_of_y string.
					trackText = getString(R.string.x_of_y, trackIndex + 1,
							playlist.size());

					if (txtTrackIndex != null) {
						txtTrackIndex.setText(trackText);
						txtTrackIndex.setVisibility(View.VISIBLE);
					}
				} else {
					if (txtTrackIndex != null) {
						txtTrackIndex.setVisibility(View.GONE);
					}
				}
				
				TextView txtDate = (TextView) findViewById(R.id.date_text);

				if (dateStr != null && dateStr.length() > 0) {
					if (txtDate != null) {
						txtDate.setText(dateStr);
						txtDate.setVisibility(View.VISIBLE);
					}
				} else {
					if (txtDate != null) {
						txtDate.setVisibility(View.GONE);
					}
				}

				TextView txtDescription = (TextView) findViewById(R.id.description_text);
				if (txtDescription != null) {
					if (description != null) {
						txtDescription.setText(description);
					} else {
						txtDescription
								.setText(getString(R.string.no_description));
					}
				}

				TextView txtArtistHeader = (TextView) findViewById(R.id.artist_heading);
				View viewLine = findViewById(R.id.artist_line);
				TextView txtArtistText = (TextView) findViewById(R.id.artist_text);

				// categories is empty here, so the else branch hides the artist heading, line and
				// text.
				String categories = "";
				if (categories.length() > 0) {
					if (txtArtistHeader != null) {
						txtArtistHeader.setVisibility(View.VISIBLE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.VISIBLE);
					}
					if (txtArtistText != null) {
						txtArtistText.setText(categories);
						txtArtistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (txtArtistHeader != null) {
						txtArtistHeader.setVisibility(View.GONE);
					}
					if (viewLine != null) {
						viewLine.setVisibility(View.GONE);
					}
					if (txtArtistText != null) {
						txtArtistText.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.uri);
				
				// only show the download progress when downloading
				String fromUri = item.uri;

				CacheItem.CacheState status = CacheItem.CacheState.NONE;
				if (audioCacheService != null) {
					status = audioCacheService.getState(fromUri);
				}

				// An unbound cache gives NONE, which also hides the bar; only a DOWNLOADING state
				// leaves it as it was.
				if (status != CacheItem.CacheState.DOWNLOADING) {
					// hide the download progress if not downloading
					hideDownloadProgress();
				}

				// set progress status from saved file position
				updateProgressFromCache(item.uri);

				// Duration is applied only when positive. The seek bar max is the duration times
				// 1000, so 90 gives 90000, while the total time text formats the raw 90.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					// ensure the seekbar max matches the total time
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoMenuItem();
				updateMenuItems();

				// Mirrors the service's current state onto buttons, blinker and status text, as
				// the STATE_CHANGED broadcast does. Preparing shows buffering only for a remote
				// item without a cached copy.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getState();
					// update status and blinker
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startStatusBlink();
						setStatusText(getCacheStatus(getCurrentUri(),
								CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopStatusBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						// reset position
						resetProgress();
						startStatusBlink();

						setStatusText(getCacheStatus(getCurrentUri(),
								CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isRemote()
									&& (audioCacheService == null || !audioCacheService.getItem(trackItem.uri).cached)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// log track
				getString(R.string.Podcast18299_activity_title);
				// The category holds the label resolved from podcastId, and the action records the
				// episode title.
				Analytics.trackEvent("Podcast (" + TrackLabels.getLabel(this, podcastId) + ")",
						"Show Track", title);

			}
		}
	}

	/**
	 * Visible when the service holds this playlist, a track is shown, and the playlist's current
	 * index is another track. The menu is invalidated only when visibility actually changes, which
	 * avoids rebuilding it on every call.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean isVisible = gotoCurrentTrackItem.isVisible();
			boolean enableVisible = (audioService != null && trackIndex != -1
					&& isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));
			if (isVisible != enableVisible) {
				gotoCurrentTrackItem.setVisible(enableVisible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu for download, cancel and delete while the
	 * menu is open, except that cancel here needs the DOWNLOADING state alone.
	 * invalidateOptionsMenu runs once, and only if an item changed.
	 */
	private void updateMenuItems() {
		boolean menuItemChanged = false;
		if (audioCacheService != null && playlist != null) {
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isUrlSource = item != null && item.isRemote()
					&& !audioCacheService.getItem(fromUri).cached;

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = (isUrlSource && canDownload(fromUri));
				if (visible != newVisible) {
					downloadItem.setVisible(newVisible);
					menuItemChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = (isUrlSource && audioCacheService
						.getState(fromUri) == CacheItem.CacheState.DOWNLOADING);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					menuItemChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = (audioCacheService
						.getItem(getCurrentUri()).cached);
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					menuItemChanged = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					menuItemChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					menuItemChanged = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					menuItemChanged = true;
				}
			}
		}

		if (menuItemChanged) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Returns the cache state, falling back to defaultStatus when the cache is unbound or reports
	 * NONE. For example, a DOWNLOADED file with default PLAYING shows DOWNLOADED; an unknown URI
	 * shows PLAYING.
	 */
	private CacheItem.CacheState getCacheStatus(String fromUri,
			CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getState(fromUri);
		}
		if (status != CacheItem.CacheState.NONE) {
			return status;
		}
		return defaultStatus;
	}

	private void updateCacheStatus(String fromUri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getState(fromUri));
		}
	}

	/**
	 * Only a positive saved position moves the bar; 0 leaves the bar and time text as they were.
	 */
	private void updateProgressFromCache(String fromUri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fromUri);

			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}

	/**
	 * Sets the bar and the time text back to the start; the text is set even when no bar exists.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Runs while a seek bar exists and the service is playing or paused. The bar moves only when
	 * the service is on this episode, and the runnable posts itself again after 1000 ms only while
	 * playing, so a pause or stop ends the loop until updateSeekBar posts it anew.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()))
						&& audioService.getPlaylist().getCurrentIndex() == trackIndex);
				if (isCurrentTrack) {
					int pos = audioService.getCurrentPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			// The binder carries a reference to the service; if get() returns null, the connection
			// is left unmarked and nothing else happens.
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceRef.get();

			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;

			updateSeekBar();

			// Reconciles playlists. An empty service takes this one. The same playlist makes this
			// screen adopt the service's instance so index and state are shared. A different one
			// is replaced only when it is not preparing, playing or paused, so another playlist
			// that is playing is left alone.
			if (playlist != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null
						|| currentPlaylist.size() == 0) {
					// put the current playlist in the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
				} else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
						&& currentPlaylist.playbackState != AudioService.PlaybackState.Playing
						&& currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
					// put the current playlist in the audio service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				invalidateOptionsMenu();

				// Stops the blinker when the service is paused on this very episode.
				if (audioService != null
						&& playlist.getCurrentIndex() == trackIndex
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
						stopStatusBlink();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's playlist when the
				// player type is 2 and the playlist id equals or is contained in this class name,
				// then shows that playlist's current track.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() > 0
						&& audioService.playerType == 2) {
					// show the service's playlist if it belongs to this screen
					String checkName = Podcast18299_Episode.this.getClass().getName();
					if (checkName.equals(currentPlaylist.id)
							|| checkName.contains(currentPlaylist.id)) {
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Called when the connection drops, e.g. crash, etc.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioServiceConnected = false;
			audioService = null;
		}
	};

	/**
	 * Selects the shared audio_cache.dat and merges this podcast's cache file, then refreshes the
	 * status and menu for the shown episode. The saved position is applied only when the service
	 * is not on this episode; otherwise updateSeekBar shows the live position.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			if (audioCacheService != null) {
				audioCacheService.selectCache("audio_cache.dat");
				audioCacheService.loadForMerge("Podcast18299_cache.dat");

				// select the correct cache text after we can confirm the current status of cache service
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						if (audioService != null) {
							boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()))
									&& audioService.getPlaylist().getCurrentIndex() == trackIndex);
							if (!isCurrentTrack) {
								updateProgressFromCache(item.uri);
							}
						} else {
							updateProgressFromCache(item.uri);
						}
					}
					
					updateMenuItems();
				}
			}
		}

		// Called when the connection drops, e.g. crash, etc.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	// toggles the current time display on each tick
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (statusBlinkOn) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Re-finds the bar on every call so a restarted screen uses the current view. When the service
	 * has a track and it is this episode, the bar takes the service's duration and position and
	 * the updater is posted if playing; otherwise the bar shows the cache's saved position, or 0.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null) {
			boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()))
					&& audioService.getPlaylist().getCurrentIndex() == trackIndex);
			boolean isPrepared = audioService.hasTrack();
			// if we are currently playing the track of this screen
			if (isPrepared && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				// only show progress running if playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem audioItem = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioCacheService != null && audioItem != null) {
					int progress = audioCacheService.getProgress(audioItem.uri);
					
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				// User drags seek the player only when it is on this episode; the time text and
				// the cached position are updated in every case. For example, dragging to 30000 on
				// another episode stores 30000, and a later startPlayback sends it as SEEK_TO
				// through getSeekProgress.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						// seek the player only if this is the current track;
						// the position is always saved to the cache database
						boolean isCurrentTrack = ((playlist != null && playlist.isSameAs(audioService.getPlaylist()))
								&& audioService.getPlaylist().getCurrentIndex() == trackIndex);
								
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentUri(),
									progress);
						}
					}
				}

			});

			// Pause shows only when the service is playing and it is this episode.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	/**
	 * Shows exactly one of play and pause, and points the container's click at the matching
	 * listener so tapping anywhere does the same as the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener
					: playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * Starting the service keeps it alive past unbinding. If no connection exists yet, it is also
	 * bound; otherwise the seek bar is resynced right away.
	 */
	private void startPlayerService(Intent audioIntent) {
		startService(audioIntent);

		if (!audioServiceConnected) {
			audioBindRequested = true;
			bindService(audioIntent, audioServiceConnection, 0
					| Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private void stopStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
	}

	private void startStatusBlink() {
		// Needs the time text view found first; the text is made visible as blinking starts.
		if (statusBlinker != null && currentTimeText != null) {
			statusBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Translates audio service broadcasts into screen updates for the shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");

				int playerType = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				AudioItem currentItem = intent
						.getParcelableExtra("com.dalvitix.dev3.englishaudiobible.extra.CURRENT_ITEM");

				// This should only process events from the player
				if (playerType == 2 && playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentItem.isSameAs(playlist.getCurrentItem())) {

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startStatusBlink();
						setStatusText(getCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						stopStatusBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						// reset position
						resetProgress();
						startStatusBlink();

						setStatusText(getCacheStatus(getCurrentUri(),
								CacheItem.CacheState.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						startStatusBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote()
									&& (audioCacheService == null || !audioCacheService.getItem(item.uri).cached)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Playing can change which track the service is on, so the go to current track
					// item is rechecked.
					if (state == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					// reset the track position
					resetProgress();

					updatePlayPauseButtons(false);

					startStatusBlink();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
				// A position for the shown file moves the bar and is saved to the cache; a missing
				// position extra counts as 0.
				if (isCurrentFile(fileName)) {
					int position = intent.getIntExtra(
							"com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(fileName, position);
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// does nothing
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing index extra arrives as -1.
				int extraTrackIndex = intent.getIntExtra(
						"com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", -1);
				// Only a different index, while the service plays this playlist, triggers a redraw.
				if (extraTrackIndex != trackIndex && isPlaylistActive()) {
					showTrack(extraTrackIndex);
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Each branch compares the broadcast URI with getCurrentUri, so events for other episodes are
	 * ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast18299_cache.dat")) {
						updateMenuItems();
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();

					updateMenuItems();

					setStatusText(CacheItem.CacheState.DOWNLOADED);

					// A download that finishes while this episode plays stores the player position
					// along with the DOWNLOADED state; -1 marks that no position was read, and
					// then only the state is set.
					if (audioCacheService != null && playlist != null) {
						// make sure to save the current position in the track when the player is
						// on it; add this item as a downloaded item
						int currentPos = -1;
						if (isCurrentTrackActive()) {
							currentPos = audioService.getCurrentPosition();
						}
						if (currentPos != -1) {
							audioCacheService.setProgressAndState(fromUri, currentPos,
									CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri,
									CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");

				// The deleted message shows at once. After 4500 ms the status falls back to
				// playing, paused or the cache state, and the menu is refreshed to drop the delete
				// item.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService
											.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService
													.getState(getCurrentUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService
												.getState(getCurrentUri()));
									}
								}

								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(
							Podcast18299_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);

					updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent
							.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String textStatus = intent
							.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATUS");
					// The text must be a CacheState name, since valueOf throws on any other
					// string.
					if (textStatus != null) {
						CacheItem.CacheState status = CacheItem.CacheState
								.valueOf(textStatus);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Shows byte progress, cancellation and errors from the file downloader for the shown episode
	 * only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long bytes = intent
							.getLongExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent
							.getLongExtra(
									"com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0);
	
					// With a known total the message shows done and total, and the bar counts in
					// the units toProgressUnits returns. The bar stays visible while done is below
					// total, so 500 of 1000 shows it and 1000 of 1000 hides it. A total of 0 means
					// unknown, and only the bytes done are shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, bytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
	
						int bytesInK = TimeFormatter.toProgressUnits(bytes);
						int totalBytesInK = TimeFormatter.toProgressUnits(totalBytes);
						// update progress view
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
	
						if (downloadProgress != null) {
							downloadProgress.setMax(totalBytesInK);
							downloadProgress.setProgress(bytesInK);
	
							downloadProgress
									.setVisibility(bytesInK < totalBytesInK ? View.VISIBLE
											: View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(context, bytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
	
					hideDownloadProgress();
	
					updateMenuItems();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String fromUri = intent
						.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent
							.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
					// A non-empty error message from the downloader is shown in the error_message
					// format; otherwise the plain error label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
	
					hideDownloadProgress();
	
					updateMenuItems();
				}
			}
		}
	}
}
