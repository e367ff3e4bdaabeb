/*
 * Shows one playlist of audio tracks and drives a separate audio service and cache service from
 * it. onStart binds both services and registers the local broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so every use of the service fields is null-checked.
 * The playlist is built directly from resource arrays, or, when those arrays mark it as
 * expandable, a playlist manager service loads or expands it and answers by broadcast to
 * PlaylistManagerReceiver. Buttons, the options menu and the per-track context menu send intents
 * to the audio or cache service, and AudioServiceReceiver copies playback state back into the seek
 * bar, time labels and title. Track details are fetched by background tasks behind a progress
 * dialog and then shown in an info dialog.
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
 * Implements its own click, track-menu and track-click listeners, so it passes itself three times
 * to PlaylistAdapter and registers itself as the click target of every control button.
 */
public class Audio26564
		extends AndromoActivity
		implements ContextMenuHelper.ContextMenuListener,
		           ContextMenuHelper.ContextItemCallback,
		           View.OnClickListener,
		           PlaylistAdapter.TrackMenuListener,
		           PlaylistAdapter.TrackClickListener
{
	private static boolean enabled = true;
	/**
	 * Background colour of the controls bar. It is stored only when applyColors receives a value
	 * other than -1, and it is then applied to the music_controls layout.
	 */
	private int controlsColor;


	/**
	 * Passed to TrackLabels.getLabel when the share text would otherwise be empty. This class only
	 * reads it, so it keeps its initial -1 unless other code in the package sets it.
	 */
	int lastTrackIndex = -1;
	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) and the track index across the
	 * rationale dialog, the permission request and the write-settings screen. Both fields are -1
	 * when nothing is pending, and each path that ends the request resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// for displaying temporary messages (like shuffle on/off/repeat on/off)
	private Toast toast = null;

	/**
	 * Tints for active controls (primary) and inactive ones (secondary). applyThemeColors
	 * overwrites both from the theme or from a supplied colour before the indicators use them.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and it is compared with
	 * the no_track string to decide whether a new now-playing text or a stop may overwrite the
	 * title.
	 */
	private String statusText;

	/**
	 * serviceConnection sets audioService and serviceBound. serviceBinding marks a bind call whose
	 * callback has not arrived yet, so onStart and playTrack do not bind twice. onStop clears both
	 * flags after unbinding.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Fixed switches for the context-menu and options-menu entries. This class reads them but
	 * never assigns them after initialisation.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * View references looked up lazily by the setters. onStop drops seekBar and trackTitleView,
	 * and playTrack drops trackTitleView, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * State of the track-info dialog. It is kept in fields and in the saved state so the dialog
	 * can be rebuilt with the same text and scroll offset after the activity is recreated.
	 */
	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null from the moment a track-info lookup is requested until showTrackInfo, a failed
	 * asset open or a cancel clears it. It is saved as a parcelable, so a recreated activity knows
	 * that a lookup was in progress.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A stream URI equal to this value makes isNewTrackInfo false, which skips the metadata fetch.
	 * This class only restores it from the saved state and writes it back there.
	 */
	volatile String lastInvalidTrackInfoHtml;

	/**
	 * Each receiver is registered in onStart when its field is null, and unregistered and nulled
	 * in onStop, so it is live only between those two calls.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Flipped on every blink tick. A tick applies the current value first and then inverts it, so
	 * ticks alternate between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * True when the track resource arrays require the playlist manager to load or expand the list.
	 * It decides whether onRestart reloads, whether onStop saves and whether the refresh action
	 * exists.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist refresh starts track 0. It is cleared
	 * once it has been handled.
	 */
	private boolean autoPlayPending;
	private int displayRotation = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed once both
	 * the playlist and the service exist, whether or not playback actually starts, so it acts at
	 * most once.
	 */
	private int autoPlayTrackIndex = -1;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem exists only while the options menu contains the refresh entry. If
	 * enableRefresh runs before the menu is built, startProgressWhenReady records the request, and
	 * onCreateOptionsMenu acts on it. needRefreshAction decides whether the entry is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open. Its OK button and its cancel listener clear it, and
	 * onSaveInstanceState reads it to store the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The list this screen shows. The connect callback may replace it with the service's own
	 * instance, and the playlist manager broadcasts may replace it with a freshly loaded or
	 * expanded one.
	 */
	private Playlist playlist;

	@Override
	protected final boolean isHelperEnabled() {
		return helper.isEnabled(this, "none");
	}

	/**
	 * A single static helper shared by all instances of this activity, consulted with the fixed
	 * key none.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio26564_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isRootActivity() {

		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}



	/**
	 * On connect it adopts the service and reconciles the playlists. An empty service playlist
	 * receives this one. An equivalent one replaces this screen's playlist, so both share one
	 * object. A different playlist is left playing untouched.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance comes from the binder's serviceRef. The checks below still
			// allow for it being null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// if service was already running, and if it was already paused, then
			// blink the current time to let user know that the music is paused
			if (audioService != null)
			{
				if ((isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
				{
					if (blinkTimer != null) blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist currentServicePlaylist = audioService.getPlaylist();
				// A missing or empty service playlist means nothing is queued, so this list is
				// handed over without starting playback.
				if ((currentServicePlaylist == null) || (currentServicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(currentServicePlaylist))
				{
					// Sharing the service's instance keeps the adapter's current index and
					// playback state in step with the service.
					playlist = currentServicePlaylist;

					audioService.playerType = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(currentServicePlaylist);
					}
				}

				// An auto-play request starts playback only if the service is stopped, or paused
				// on a different playlist. The request is consumed in every case, so a bound
				// service that is already playing this list is not restarted.
				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here, and audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Builds the controls and the list, restores dialog and refresh state, and reads the auto-play
	 * request. It then either builds the playlist from resources at once or leaves it to the
	 * playlist manager, whose answer arrives later by broadcast. The theme colours are applied
	 * last, once the controls have been inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio26564_activity_title);
		// The layout holds a stub that is replaced by the music_controls layout. With the stub
		// present, the buttons found below come from that inflated layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the root id that the inflated layout declares, instead of assigning the
			// stub's inflated id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) controlsStub.setVisibility(ViewStub.GONE);
		}

		// Play and pause keep their references because updatePlayPauseButtons toggles them. The
		// other buttons only need this activity as their click listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) { prevButton.setOnClickListener(this); }
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) { nextButton.setOnClickListener(this); }

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) { shuffleIndicator.setOnClickListener(this); }
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) { repeatIndicator.setOnClickListener(this); }

		{
			// The layout must contain R.id.recycler. It is used here, and later in playTrack and
			// updatePlayerUi, without a null check.
			playlistView = (RecyclerView) findViewById(R.id.recycler);
			playlistView.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(Audio26564.this);
			playlistView.setLayoutManager(layoutManager);
		}

		// Set when a lookup was in progress at save time. Together with showingTrackInfo, it
		// lowers the cache age limit below to zero.
		boolean showingTrackInfoDialog = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInvalidTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) showingTrackInfoDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title text keeps the last shown title, instead of showing no_track
			// until the service reports again.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Stays -1 when the extra is absent.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent. The result of
		// that running work arrives through PlaylistManagerReceiver.
		if (!Audio26564_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio26564_track_types,
					R.array.Audio26564_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// cached playlist stays valid for one day
				long cacheExpired = showingTrackInfo || showingTrackInfoDialog ? 0 : 86400000L;
				loadPlaylist(cacheExpired);
			}
			else
			{
				// A list that is not expandable is built synchronously from the four parallel
				// resource arrays, with shuffle and repeat taken from the stored preferences, and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio26564/playlist_254216_214224_26564";
				expander = expander.addTracks(this,
						R.array.Audio26564_track_files, R.array.Audio26564_track_titles,
						R.array.Audio26564_track_descriptions, R.array.Audio26564_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The activity class name becomes the playlist id, which is also sent as
				// PLAYLIST_ID when playing after a download.
				expander.id = this.getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// A fresh start while the manager is busy still has to decide whether the refresh
			// action exists. A recreated activity has already restored both flags from the bundle.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio26564_track_types,
					R.array.Audio26564_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the refresh action in its expanded state while an expansion is running, so it
			// matches the work already in progress.
			if (Audio26564_PlaylistManager.isExpanding(this))
			{
				enableRefresh();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null)
			{
				displayRotation = display.getRotation();
			}
		}

		// -1 tells applyThemeColors to take the primary colour from the toolbar theme's text
		// colour.
		applyThemeColors(-1);
	}

	/**
	 * Tints play, pause, previous, next and both time labels with the primary colour, and the
	 * shuffle and repeat indicators with the secondary colour. A controlsColor of -1 derives the
	 * primary colour from the toolbar theme. If no toolbar theme is set, the previous primaryColor
	 * stays. The secondary colour is the theme's inactive variant of the primary, or equal to it
	 * when there is no toolbar theme.
	 */
	private void applyThemeColors(int controlsColor)
	{
		if (controlsColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				primaryColor = ThemeUtils.getTextColor(toolbarContext);
			}
		}
		else
		{
			primaryColor = controlsColor;
		}

		// Fallback when the theme defines no toolbar style: inactive controls then look the same
		// as active ones.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getInactiveColor(toolbarContext, primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null)
		{
			trackTitleTextView.setTextColor(primaryColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(primaryColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * A controlsColor of -1 leaves the bar background unchanged. themeColor is passed through, and
	 * -1 there again means the colours come from the theme.
	 */
	@Override
	protected final void applyColors(int controlsColor, int themeColor)
	{
		if (controlsColor != -1)
		{
			this.controlsColor = controlsColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(this.controlsColor);
			}
		}
		applyThemeColors(themeColor);
	}

	/**
	 * Produces the string audio_event from the fixed activity type. Callers in this class discard
	 * the result.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the audio service once, guarded by the two flags. It also starts and binds the cache
	 * service, registers the three receivers and redraws the player from whatever state is known
	 * so far.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// serviceBinding prevents a second bind while the first connection callback is still
		// pending, for example when onStart runs again before the callback arrives.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Context context = this;
			// The START action and player type 0 travel with the bind intent. BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, context, AudioService.class);
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		// The cache connection is bound on every onStart, and onStop always unbinds it, so bind
		// and unbind stay paired one to one.
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

		// set up broadcast filter for messages from audio service
		if (audioServiceReceiver == null)
		{
			// Registered through LocalBroadcastManager, so only broadcasts sent through the same
			// manager inside this process are delivered.
			IntentFilter audioServiceFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// set up broadcast filter for messages from service
			IntentFilter setRingtoneServiceFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			setRingtoneServiceFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// set up broadcast filter for messages from playlist manager
			IntentFilter pmReceiverFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.PLAYLIST_LOADED");
			pmReceiverFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			pmReceiverFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.PLAYLIST_SAVED");
			pmReceiverFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			pmReceiverFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.ERROR");
			pmReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, pmReceiverFilter);
			}
		}

		// Draws the controls from the current fields right away. The connect callback draws them
		// again once the service is available.
		updatePlayerUi();
	}

	/**
	 * Acts only for expandable playlists. It refreshes the ad, then expands again if the manager
	 * reports an expanded list, or reloads the saved copy with a one-day age limit if the manager
	 * reports it as saved. Any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus pmStatus = Audio26564_PlaylistManager.getStatus(Audio26564.this);

			if (pmStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (pmStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores the first fully visible row, the playback state name and the current index before the
	 * screen loses focus, and clears retainingInstance.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();


		saveListState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It also
	 * cancels the cache scan, unbinds both services and unregisters the receivers. The title and
	 * seek-bar views are dropped and the refresh action is collapsed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio26564_PlaylistManager.isSavingOrExpanding(Audio26564.this))
			{
				savePlaylist();
			}
		}

		// The scan reads this activity's service fields, and both services are unbound just below.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds only when a bind was issued, because unbindService throws
		// IllegalArgumentException for a connection that was never bound.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unconditional, matching the unconditional bind in onStart.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so that the next use after a restart looks them up again.
		trackTitleView = null;
		seekBar = null;
		disableRefresh();
	}

	/**
	 * Cancels a running info lookup, clears the pending item and the service reference, and stops
	 * the blinking before the base class tears the activity down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		super.onDestroy();
	}

	/**
	 * Only marks that a configuration change is keeping this instance. The base class supplies the
	 * returned object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys that onCreate reads back. The scroll offset is stored only while the
	 * info dialog is showing and its scroll view exists. Otherwise the key is absent and restores
	 * as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastInvalidTrackInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null)
				{
					trackInfoScrollY = scrollview.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	private void expandPlaylist()
	{
		// start playlist manager service to expand the saved playlist (if necessary) and automatically load it when done
		Intent pmIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26564_PlaylistManager.class);
		// The manager receives a playlist with path, modes and id but no tracks, the resource ids
		// of the four track arrays and the instruction to save after expanding. The refresh action
		// stays expanded until a PLAYLIST_EXPANDED broadcast or an expanding error arrives.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio26564/playlist_254216_214224_26564";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		Audio26564_PlaylistManager.setCurrentPlaylist(expander.build());
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26564_track_files);
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26564_track_titles);
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26564_track_descriptions);
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26564_track_types);
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26564_playlist.json");
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pmIntent);
		enableRefresh();
	}

	/**
	 * Creates the adapter the first time, or swaps the playlist into the existing adapter, and
	 * restarts the cache scan. It then scrolls to the row saved by saveListState. If both playlist
	 * and service exist, it handles a pending auto-play request the same way the connect callback
	 * does.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26564));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		startPlaylistCacheTask();

		// listIndex defaults to 0, so the first visit starts at the top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Negative indices are ignored. A valid one starts the track and records a Play analytics
	 * event.
	 */
	@Override
	public final void onTrackClicked(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			getEventName();
			getString(R.string.Audio26564_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio26564");
		}
	}

	/**
	 * Moves the playlist's cursor to trackIndex, hands the whole playlist to the service and
	 * starts a play intent that carries the index. If the adapter has no item there, or the
	 * service is not connected, nothing else happens, although the playlist's current index has
	 * already moved.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is looked up through the adapter, so the list view must already have one.
		// Before refreshPlaylistView has run, no item is found.
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		final AudioItem playItem = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;

		if (playItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);

				Context context = this;
				Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
				intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes the next updatePlayerUi replace the title
				// with the service's now-playing text.
				trackTitleView = null;

				// If the connection is down, the same play intent is used to bind again. Otherwise
				// the controls are redrawn at once.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, serviceConnection, BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Holds the repeat and shuffle modes. It is separate from getPreferences, which holds the list
	 * position and playback snapshot.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to this playlist, updates the indicator and stores the
	 * mode name under REPEAT_MODE with a synchronous commit. A null or empty toast message shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{

				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Turning shuffle on reorders this playlist. It also reorders the service's playlist, unless
	 * Playlist.hasSameOrder reports that it already matches this one. Switching back to SEQUENTIAL
	 * only changes the mode fields and does not reorder either list here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Without a playlist on this screen, the service's playlist is shuffled
				// unconditionally.
				boolean canCopy = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (canCopy)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{

				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Whenever the preferences object exists, the stored value wins. Its default is OFF, so the
	 * playlist and service fallbacks apply only when getPrefs returns null. A stored name that is
	 * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode prefsRepeatMode = sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (prefsRepeatMode == null)
		{
			if (playlist != null)
				prefsRepeatMode = playlist.repeatMode;
			else if (audioService != null)
				prefsRepeatMode = audioService.getRepeatMode();
			else
				prefsRepeatMode = Playlist.RepeatMode.OFF;
		}
		return prefsRepeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
	 * default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode prefsShuffleMode = sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (prefsShuffleMode == null)
		{
			if (playlist != null)
				prefsShuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				prefsShuffleMode = audioService.getShuffleMode();
			else
				prefsShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return prefsShuffleMode;
	}

	/**
	 * Saves the list position and, when a playlist exists, its playback state and current index.
	 * refreshPlaylistView reads listIndex back when the list is shown again.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example in an empty list, so 0 is
			// stored instead.
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflates the menu and pins share as an always-shown action when sharing is enabled. The
	 * refresh item is kept only when needRefreshAction is set. A refresh requested before the menu
	 * existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured here, so enableRefresh and disableRefresh can reach it
		// later.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				enableRefresh();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Ends through the base class's createOptionsMenu with the same inflater and menu.
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu shuffleSubmenu = menuItem.getSubMenu();
			if (shuffleSubmenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the on entry.
				MenuItem shuffleItem = shuffleSubmenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) shuffleItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu repeatSubmenu = menuItem.getSubMenu();
			if (repeatSubmenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = repeatSubmenu.findItem(menuItemId);
				if (repeatItem != null) repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items left unconsumed, including the shuffle entries after their mode has been set, are also
	 * offered to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// This entry only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;

			// The repeat entries act only once a playlist exists. Without one they fall through to
			// the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  null);
					consumed = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),null, this, audioService.getClass()));
				}
				consumed = true;
				break;

			// The text prefers the service's now-playing text followed by a remote item's URI.
			// Next comes this playlist's current item, and last the label for lastTrackIndex.
			// Example: now-playing text Track A on a remote item gives the listening_to text
			// around Track A, a space and the item's URI.
			case R.id.share:
			{
				String contentText = "";
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder leaves the text empty, so it falls to the fallback
					// below.
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
					{
						contentText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentAudioItem = audioService.getCurrentItem();
					if ((currentAudioItem != null) && (currentAudioItem.isRemote()))
					{
						if (contentText.length() > 0) contentText += " ";
						contentText += currentAudioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					contentText = getListeningToText(playlist.getCurrentItem());
				}

				// Reached when the service text was empty and this playlist had no current index.
				if (contentText.length() == 0)
				{
					String trackTitle = TrackLabels.getLabel(this, lastTrackIndex);
					contentText = getString(R.string.listening_to, trackTitle);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, contentText);
				startActivity(intent);
				consumed = true;
				break;
			}

			// Saves the scroll position first, then asks the manager to rebuild the list from
			// resources. The new list arrives through PLAYLIST_EXPANDED.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio26564_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio26564");
				Analytics.trackEvent("Audio", "Refresh", null);
				consumed = true;
				break;
		}

		if (!consumed) consumed = super.onOptionsItemSelected(item);
		return consumed;
	}

	/**
	 * True only when both objects exist and Playlist.isSameAs says the service's playlist is this
	 * one. Most controls use it to decide whether the service belongs to this screen.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Each entry uses its CMENU_ constant as the group id and the track position as the item id,
	 * and onContextItemSelected reads both back. Entries appear only for a valid position. The
	 * info entry needs a non-null item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(CMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((ringtoneMenuEnabled) && this.hasTelephony())
			{
				contextMenu.add(CMENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				contextMenu.add(CMENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				contextMenu.add(CMENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			// Passes whether this row is the current track of the service's playlist, so the
			// entries added can reflect its playback state.
			PlaylistAdapter.addCacheMenuItems(contextMenu, position, audioItem, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position));

			if (shareMenuEnabled)
			{
				contextMenu.add(CMENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids that onContextItemSelected switches on. This class itself adds only 1, 2, 3, 4 and
	 * 6.
	 */
	private final int CMENU_SET_RINGTONE = 1;
	private final int CMENU_SET_NOTIFICATION_SOUND = 2;
	private final int CMENU_SET_ALARM_SOUND = 3;
	private final int CMENU_SHARE = 4;
	private final int CMENU_TRACK_INFO = 6;
	private final int CMENU_PLAY_WHEN_DOWNLOADED = 11;
	private final int CMENU_DOWNLOAD = 12;
	private final int CMENU_CANCEL_DOWNLOAD = 13;
	private final int CMENU_PLAY = 14;
	private final int CMENU_RESUME = 15;
	private final int CMENU_PAUSE = 16;
	private final int CMENU_STOP = 17;
	private final int CMENU_RESET = 18;
	private final int CMENU_DELETE = 19;

	/**
	 * The item id is the track position and the group id selects the action. Every handled group
	 * returns true even when its guard fails, so only unknown groups or position -1 reach the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case CMENU_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null))
						{
							audioItem.type.isLiveStream();
							// Opening dialog 3 starts the lookup in onPrepareDialog, which reads
							// this field.
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				}

				case CMENU_SET_RINGTONE:
				{
					if (ringtoneMenuEnabled)
					{
						// Write-settings access is checked first. When it is already held, the
						// storage permission check comes next, and otherwise the user is sent to
						// the settings screen.
						if(canWriteSettings())
							checkStoragePermission(1, position);
						else
							checkWriteSettingsPermission(1,position);
					}
					return true;
				}

				case CMENU_SET_NOTIFICATION_SOUND:
				{
					if (notificationMenuEnabled)
					{
						if(canWriteSettings())
							checkStoragePermission(2, position);
						else
							checkWriteSettingsPermission(2,position);
					}
					return true;
				}

				case CMENU_SET_ALARM_SOUND:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							checkStoragePermission(3, position);
						else
							checkWriteSettingsPermission(3, position);
					}

					return true;
				}

				case CMENU_SHARE:
				{
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String contentText = getListeningToText(audioItem);
								if (contentText.length() == 0)
								{
									String trackTitle = TrackLabels.getLabel(this, lastTrackIndex);
									contentText = getString(R.string.listening_to, trackTitle);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, contentText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					return true;
				}

				// Play and resume share one path: playTrack restarts the service at this position.
				case CMENU_PLAY:
				case CMENU_RESUME:
				{
					playTrack(position);
					getEventName();
					getString(R.string.Audio26564_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio26564");
					return true;
				}

				// Builds a play intent for this track and wraps it in a PendingIntent that is
				// handed to the cache service with the download request. A second PendingIntent,
				// with its own request code, reloads the saved playlist file and travels inside
				// the play intent.
				case CMENU_PLAY_WHEN_DOWNLOADED:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Items that cannot be downloaded, and live streams, are ignored
							// without a message.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								int startPlayRequestCode = RequestCodes.next();

								Playlist currentPlaylist = playlist;
								String currentPlayingItemTitle = audioItem.title;

								Context context = Audio26564.this;
								Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, context, AudioService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null)
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26564_PlaylistManager.getActionPrefix());
								if ((currentPlayingItemTitle != null) && (!currentPlayingItemTitle.isEmpty()))
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", currentPlayingItemTitle);

								Intent restartIntent = Audio26564_PlaylistManager.createLoadIntent(Audio26564.this, "Audio26564_playlist.json");
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio26564.this, RequestCodes.next(), restartIntent, PendingIntent.FLAG_IMMUTABLE));

								PendingIntent startPlayPI = PendingIntent.getService(Audio26564.this, startPlayRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
								if (startPlayPI != null)
								{
									// Without a bound cache service, the same request goes out as
									// a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
									// as AUTOPLAY_INTENT.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(audioItem.uri, false, true, startPlayPI);
									}
									else
									{
										Context appContext = getApplicationContext();
										Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
										downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", startPlayPI);
										startService(downloadIntent);
									}

									getEventName();
									getString(R.string.Audio26564_activity_title);
									Analytics.trackEvent("Audio", "Play", "Audio26564");
								}
								else
								{
									Toast.makeText(Audio26564.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					return true;
				}

				// Queues a download without autoplay, through the bound service or, failing that,
				// through a DOWNLOAD intent. Live streams and items that cannot be downloaded are
				// skipped.
				case CMENU_DOWNLOAD:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false);
								}
								else
								{
									Context appContext = getApplicationContext();
									Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, appContext, AudioCacheService.class);
									downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}

					return true;
				}

				// Pause and stop act only on the row that is the current track of the service's
				// playlist, and only when that playlist is this one.
				case CMENU_PAUSE:
				{
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Context context = this;
						Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
						startService(intent);
					}
					return true;
				}

				case CMENU_STOP:
				{
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Context context = this;
						Intent stopIntent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
						startService(stopIntent);
					}
					return true;
				}

				// Resets saved progress to 0. For the playing row the service also seeks to 0. Any
				// other row only has its cached progress cleared, which needs the cache service.
				// The list is redrawn only if something changed.
				case CMENU_RESET:
				{
					boolean stateChanged = false;
					if ((audioService != null) && (playlist != null))
					{
						boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (playingThisPlaylist && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							stateChanged = true;
							
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							stateChanged = true;
						}

						if (stateChanged)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}

					return true;
				}

				// Needs both a playlist and a bound cache service. Otherwise the entry does
				// nothing.
				case CMENU_CANCEL_DOWNLOAD:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				}

				// Deletes the cached file through the bound service, or through a DELETE intent
				// when the service is not bound.
				case CMENU_DELETE:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Context appContext = getApplicationContext();
								Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, appContext, AudioCacheService.class);
								deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				}
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the pending request, then either sets the sound at once when WRITE_EXTERNAL_STORAGE
	 * is held, asks for the permission directly, or shows a rationale dialog first. The request
	 * type doubles as the permission request code, so onRequestPermissionsResult maps codes 1, 2
	 * and 3 back to ringtone, notification and alarm.
	 */
	private void checkStoragePermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; the permission is requested
				// again when the user accepts it.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
									    // Reads the field rather than the parameter, because the
									    // dialog answers after this method has returned.
									    ActivityCompat.requestPermissions(Audio26564.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;

									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else
		{
			// The permission is already held, so no callback will come. The sound is set here and
			// the pending state cleared.
			switch (requestType)
			{
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument.
	 * Dismissing the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The track comes from pendingTrackIndex, set by checkStoragePermission. Empty result arrays
	 * count as denied. Pending state is cleared afterwards for every code, including codes handed
	 * to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains why access is needed, then opens the system screen for this package's
	 * write-settings access. Its return arrives in onActivityResult with request code 50, where
	 * the pending request continues.
	 */
	private void checkWriteSettingsPermission(int requestType, int trackIndex)
	{
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
								// Code 50 must match the check in onActivityResult.
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * From API 23 on, writing system settings (needed to set ringtones) requires a special permission.
	 */
	private boolean canWriteSettings(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Receives a lookup result. It clears the lookup state at once, then, through handler,
	 * replaces the progress dialog with the info dialog, filled from the item and, when metadata
	 * exists, the listener and bitrate figures. Passing null or ShoutcastMetadata.empty() gives
	 * title and description only.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog discards the progress dialog, so a later showDialog(3) creates
					// it again and runs a new lookup in onPrepareDialog.
					removeDialog(3);
					 
					// The check against ShoutcastMetadata.empty() uses ==. Only that exact instance,
					// or null, takes this branch.
					if ((metadata == null) || (metadata == ShoutcastMetadata.empty()))
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						// The analytics label depends on whether the URI differs from
						// lastInvalidTrackInfoHtml.
						boolean validTrackInfo = isNewTrackInfo(audioItem.uri);
						Analytics.trackEvent("Audio", "Show Track Info", (validTrackInfo ? "Valid 7.html" : "Invalid 7.html"));
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
						{
							// Example: item title Radio with song title Song X gives Radio, two
							// line separators, then Song X. An empty song title leaves only the
							// item title.
							trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						// One line each for online status, current and unique listeners, peak,
						// maximum and bitrate, joined by the line separator. A status of 0 reads
						// as offline and any other value as online.
						trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
												getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
												getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
												getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
												getString(R.string.metadata_bitrate, metadata.bitrate);
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						boolean validTrackInfo = isNewTrackInfo(audioItem.uri);
						Analytics.trackEvent("Audio", "Show Track Info", (validTrackInfo ? "Valid 7.html" : "Invalid 7.html"));
					}
				}
			});
		}
	}

	/**
	 * False for a null URI or for one equal to lastInvalidTrackInfoHtml. While that field is null,
	 * any non-null URI counts as new.
	 */
	private boolean isNewTrackInfo(String url)
	{
		return ((url != null) && !url.equals(lastInvalidTrackInfoHtml));
	}

	/**
	 * Id 2 is the info dialog built around audio_track_info. Id 3 is an indeterminate progress
	 * dialog whose cancel also cancels the running lookup. Other ids go to the base class. The
	 * framework creates each id only once until removeDialog is called, so the content is filled
	 * in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				// Kept in a field so onSaveInstanceState and onPrepareDialog can reach its scroll
				// view and text fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
			            	.setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
						    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						    {
						        @Override
						        public void onClick(DialogInterface dialog, int which)
						        {
									showingTrackInfo = false;
						        }
					        })
				            .setOnCancelListener(new DialogInterface.OnCancelListener()
				            {
				                @Override
				                public void onCancel(DialogInterface dialog)
				                {
									showingTrackInfo = false;
								}
				            })
							.create();
				break;
			}

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// If the lookup has already finished, trackInfoTask is null and this
						// cancel leaves the state unchanged.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * For dialog 2 it fills each section and hides a section's heading, divider and text when the
	 * value is null or empty. The title is never hidden and shows track_has_no_title instead. For
	 * dialog 3 it starts the lookup that fits the item: stream metadata, an asset file or a remote
	 * file.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// The same show-or-hide pattern repeats for album, year, stream status and
				// description.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null)
						{
							// Posted so the scroll runs after the new text is laid out. Scrolling
							// earlier would be clamped to the old content height.
							scrollview.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem audioItem = this.gettingTrackInfoItem;
			if (audioItem != null)
			{
				boolean isStream = audioItem.type.isLiveStream();
				// Streams with a URL other than lastInvalidTrackInfoHtml are fetched as metadata.
				// Otherwise the info dialog opens at once with ShoutcastMetadata.empty().
				if (isStream)
				{
					// A stream whose URI differs from lastInvalidTrackInfoHtml is fetched in the
					// background, and the result comes back through the download listener.
					if (isNewTrackInfo(audioItem.uri))
					{
						gettingTrackInfoItem = audioItem;
						TrackInfoLoader.ResultListener listener = new Audio26564TrackDownloadListener(this, audioItem);

						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(audioItem.uri);
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastMetadata.empty());
					}
				}
				else
				{
					// Other items are read from their file: assets through an AssetFileDescriptor,
					// anything else by URL in RemoteInfoTask. Both report to the same callback.
					gettingTrackInfoItem = audioItem;
					MetadataCallback listener = new Audio26564TrackInfoCallback(this, audioItem);

					boolean local = audioItem.isAsset();

					if (local)
					{
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try
						{
							String href = audioItem.uri;

							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder audio and uri a.mp3 opens audio/a.mp3.
							if (folder != null && !"".equals(folder))
							{
								href = folder + "/" + href;
							}

							AssetFileDescriptor afd = getAssets().openFd(href);
							assetInfoTask.execute(afd);
						}
						catch (IOException e)
						{
							// An asset that fails to open still opens the info dialog, with only
							// title and description, after the progress dialog is removed.
							e.printStackTrace();

							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										trackInfoDescription = audioItem.description;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						String url = audioItem.uri;

						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(url);
					}
				}
			}
			else
			{
				// Opening dialog 3 with no pending item posts a failure task instead of starting a
				// lookup.
				if (handler != null)
				{
					handler.post(new Audio26564TrackInfoFailedTask(this));
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Return from the write-settings screen, request code 50. If access is now granted, the stored
	 * request continues to the storage check. Otherwise it is dropped. Only canWriteSettings is
	 * consulted, not resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if(pendingRequestType != -1 && pendingTrackIndex != -1)
				checkStoragePermission(pendingRequestType, pendingTrackIndex);
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats a missing TelephonyManager as having telephony. Only an explicit PHONE_TYPE_NONE
	 * makes the result false.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Checks that external storage is mounted, the index is valid, the item is not a live stream
	 * and, for ringtones, that a phone radio exists. It then sends item, folder and type to
	 * SetRingtoneService. Each failed check shows a toast instead.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed without telephony. Only the
					// ringtone type is refused.
					if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds the title followed by artist, album and year in parentheses, including only the
	 * non-empty parts, and appends a remote item's URI. An empty title falls back to the bare URI.
	 * Example: title T, artist A, no album and year 1999 give T (A, 1999). With none of the three,
	 * the parentheses are left out. A null item yields the listening_to text around an empty
	 * string.
	 */
	private String getListeningToText(AudioItem item)
	{
		String contentText = "";
		if (item != null)
		{
			contentText = item.title;
			if ((contentText != null) && (contentText.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean artistAlbumYear = ((artist != null) && (artist.length() > 0)) ||
										  ((album != null) && (album.length() > 0)) ||
										  ((year != null) && (year.length() > 0));

				if (artistAlbumYear)
				{
					contentText += " (";

					boolean hasArtist = ((artist != null) && (artist.length() > 0));
					if (hasArtist)
					{
						contentText += artist;

						boolean hasAlbum = ((album != null) && (album.length() > 0));
						if (hasAlbum)
						{
							contentText += ", " + album;
						}

						boolean hasYear = ((year != null) && (year.length() > 0));
						if (hasYear)
						{
							contentText += ", " + year;
						}
					}
					else
					{
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						if (hasAlbum)
						{
							contentText += album;

							boolean hasYear = ((year != null) && (year.length() > 0));
							if (hasYear)
							{
								contentText += ", " + year;
							}
						}
						else
						{
							boolean hasYear = ((year != null) && (year.length() > 0));
							if (hasYear)
							{
								contentText += year;
							}
						}
					}

					contentText += ")";
				}

				// Only remote items get their URI appended, separated by one space.
				if (item.isRemote())
				{
					if (contentText.length() > 0) contentText += " ";
					contentText += item.uri;
				}
			}
			else
			{
				// Without a title the URI alone is used, and a null URI becomes an empty string.
				contentText = item.uri;
				if ((contentText == null) || (contentText.length() == 0)) contentText = "";
			}
		}
		return getString(R.string.listening_to, contentText);
	}

	/**
	 * Play hands this playlist to the service and sends its current index. Previous and next go
	 * through the service only while it plays this playlist. Otherwise they just move this
	 * playlist's cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;

						Context context = this;
						Intent intent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
						// Without a playlist the index sent is 0.
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getString(R.string.Audio26564_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio26564");
					}
					break;
				}

				case R.id.pause:
				{
					if (audioService != null)
					{
						Context context = this;
						Intent intent = new Intent(audioService.getPauseAction(), null, context, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Context context = this;
						Intent intent = new Intent(audioService.getStopAction(), null, context, audioService.getClass());
						startService(intent);
					}
					break;
				}

				// The playlist's own cursor moves only when the service is busy elsewhere, so the
				// next play starts from the new index.
				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						Context context = this;
						Intent intent = new Intent(audioService.getPreviousAction(), null, context, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Context context = this;
						Intent intent = new Intent(audioService.getNextAction(), null, context, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}

				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				// Cycles from off to one track, to all tracks and back to off, with a toast for
				// each step.
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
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
					break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu item exists. Otherwise it records the
	 * request, so onCreateOptionsMenu starts it later.
	 */
	private void enableRefresh()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view if it exists and forgets any deferred request.
	 */
	private void disableRefresh()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Set by cacheServiceConnection. cacheTask is the one scan kept running;
	 * startPlaylistCacheTask cancels and replaces it.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheRefreshTask cacheTask;
	private TrackInfoLoader cacheRequest;

	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask()
	{
		// Without the cache service nothing runs. The connect callback calls this method again
		// once the service is bound.
		if (audioCacheService != null)
		{
			if (cacheTask != null)
			{
				cacheTask.cancel(true);
			}
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * On connect it selects the shared cache file, passes this screen's cache file to loadForMerge
	 * and scans the playlist. Disconnect clears cacheBound and cacheRequest but keeps
	 * audioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Both calls happen before the scan, so the scan sees the selected cache and the
			// merged entries.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.loadForMerge("Audio26564_cache.dat");
			startPlaylistCacheTask();

		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible. showTitleBlink stops
	 * the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and the time label, then reposts itself after
	 * 1000 ms only while the service is playing. The loop therefore ends by itself on pause or
	 * stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					// -1 is written to the bar unchanged and shown as 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * When the service plays this playlist, it enables seeking, sets the maximum, position, times
	 * and title, starts the progress loop and installs the seek listener. Otherwise it disables
	 * the bar, zeroes both times, shows no_track, stops blinking and redraws the list. Nothing
	 * happens if the layout has no seek bar.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no title view is cached, no status has been
					// set, or the status is still the no_track text. This keeps an error or other
					// status text in place.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the once-per-second position refresh while the service is playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek the service. A drag while another playlist plays
						// still updates the time label.
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) { }
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTitleBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMilliseconds as the age
	 * limit. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// start playlist manager service to load the saved playlist
		Intent pmIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.action.LOAD", null, this, Audio26564_PlaylistManager.class);
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26564_playlist.json");
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(pmIntent);
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot instead of the
	 * intent.
	 */
	private void savePlaylist()
	{
		// start playlist manager service to save playlist
		Intent pmIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.action.SAVE", null, this, Audio26564_PlaylistManager.class);
		pmIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26564_playlist.json");
		// Must be set before startService, so the manager finds the list when it handles SAVE.
		Audio26564_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	/**
	 * Exactly one of the play and pause buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		// Pause is shown only when requested and the service is playing this playlist. Example:
		// showPause true while another list plays still shows play.
		showPause = showPause && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shuffle on keeps the current image with the primary tint. Off, and any other value, resets
	 * the shuffle image with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL: default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

					break;
			}
		}
	}

	/**
	 * Off shows the repeat image with the secondary tint. One-track shows the repeat-one image
	 * with the primary tint. All-tracks shows the repeat image with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Reuses a single Toast, so quick taps replace the message instead of queueing several toasts.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Stores the text in statusText even when no title view is found, so it still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Stops the blink timer and makes the time label visible. It does nothing until the label has
	 * been looked up.
	 */
	private void showTitleBlink()
	{
		if (blinkTimer != null)
		{
			if (timeCurrentView != null)
			{
				blinkTimer.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	// matches the current track of the service playlist in the newly loaded playlist
	// and hands the new playlist to the audio service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service's playlist differs from this screen's old list but is the same as the new
		// one, the new list's current index is set to the service's track, looked up by item and
		// then by URI. If the service plays something unrelated, the method returns without
		// handing anything over. A service with no playlist receives the new list directly.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					// The service index is rechecked when it is -1 or points at a different item.
					// Example: the service's item now sits at index 6 of the new list, so indexOf
					// gives 6 and that becomes current.
					if ((serviceTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem serviceTrackItem = audioService.getCurrentItem();
						if (serviceTrackItem != null)
						{
							serviceTrackIndex = newPlaylist.indexOf(serviceTrackItem);
							if (serviceTrackIndex == -1)
							{
								serviceTrackIndex = newPlaylist.indexOfUri(serviceTrackItem.uri);
							}
						}
						else
						{
							serviceTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(serviceTrackIndex))
					{
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}
				// Copies the service's playback state, so the list shows the same state as the
				// service.
				newPlaylist.playbackState = audioService.getState();
			}

			// Player type 0 is set on every hand-over, matching the other places that call
			// setPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Walks every track in the background and aligns the cache service's records with the files on
	 * storage and with what the service is playing. It returns whether anything changed, so
	 * onPostExecute redraws the list. activity must be set before execute, and cancellation is
	 * checked before each track.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Audio26564 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean stateChanged = false;
			Playlist playlist = activity.playlist;
			if (playlist != null)
			{
				if (activity.audioCacheService != null)
				{
					// With caching to storage off, localFileExists is false for every entry, so
					// cached entries are marked not cached and downloaded ones reset to NONE.
					boolean downloadToSDCard = CacheSettings.isCacheEnabled();
					boolean autodownload = CacheSettings.isAutoDownloadEnabled();

					if (activity.audioService != null)
					{
						boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
						// When another playlist is playing, items are compared with
						// AudioItem.empty() instead of the service's current item.
						AudioItem currentAudioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int count = activity.playlist.size();
						for (int i = 0; (i < count) && !isCancelled(); i++)
						{
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem != null)
							{
								String url = audioItem.uri;

								boolean match = audioItem.isSameAs(currentAudioItem);
								if (activity.audioCacheService.hasEntry(url))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(url);
									// A cached entry whose file is gone is marked not cached. A
									// DOWNLOADED entry not yet marked cached becomes cached if its
									// file exists, and otherwise resets to NONE.
									if (cacheItem.cached)
									{
										boolean localFileExists = downloadToSDCard && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getPath(url)).exists();
										if (!localFileExists)
										{
											activity.audioCacheService.setInCache(url, false);
											stateChanged = true;
										}
									}
									else
									{
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
										{
											boolean localFileExists = downloadToSDCard && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getPath(url)).exists();
											if (localFileExists) activity.audioCacheService.setInCache(url, true);
											else activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
											stateChanged = true;
										}
									}

									CacheItem.CacheState cacheState = cacheItem.state;
									// Queued entries start downloading only with auto-download on.
									// A PLAYING or STREAMING mark on any row other than the
									// service's current one becomes STOPPED.
									if (autodownload && (cacheState == CacheItem.CacheState.QUEUED))
									{
										if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										{
											activity.audioCacheService.download(audioItem.uri, false);
										}
									}
									else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									{
										if (!playingThisPlaylist || !match)
										{
											activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
											stateChanged = true;
										}
									}
								}

								// The current row is then marked STREAMING, PLAYING or PAUSED from
								// the service. A stopped service leaves the mark unchanged.
								if (playingThisPlaylist && match)
								{
									boolean playing = activity.audioService.isPlaying();
									if (playing)
									{
										boolean streaming = activity.audioService.isStreaming();
										if (streaming)
										{
											activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
										}
										else
										{
											activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
										}
										stateChanged = true;
									}
									else
									{
										boolean paused = activity.audioService.isPaused();
										if (paused)
										{
											activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
											stateChanged = true;
										}
									}
								}
							}
						}
					}
					else
					{
						// Without the audio service only the file checks run, and no playback
						// marks change.
						int count = activity.playlist.size();
						for (int i = 0; (i < count) && !isCancelled(); i++)
						{
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem != null)
							{
								String url = audioItem.uri;
								String cacheKey = url;
								if (activity.audioCacheService.hasEntry(cacheKey))
								{
									CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
									if (cacheItem.cached)
									{
										boolean localFileExists = downloadToSDCard && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getPath(url)).exists();
										if (!localFileExists)
										{
											activity.audioCacheService.setInCache(cacheKey, false);
											stateChanged = true;
										}
									}
									else
									{
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
										{
											boolean localFileExists = downloadToSDCard && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getPath(url)).exists();
											if (localFileExists) activity.audioCacheService.setInCache(cacheKey, true);
											else activity.audioCacheService.setState(cacheKey, CacheItem.CacheState.NONE);
											stateChanged = true;
										}
									}
								}
							}
						}
					}
				}
				else if (activity.playlist != null)
				{
					AudioCacheService acs = activity.audioCacheService;
				}
			}

			return new Boolean(stateChanged);
		}


		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled scan, as onStop and startPlaylistCacheTask cause, never redraws.
			boolean stateChanged = (Boolean) result;
			if (!isCancelled() && stateChanged)
			{
				if (activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() { }
	}

	/**
	 * LOADED and EXPANDED both install the manager's playlist with the stored modes, sync it into
	 * the service and redraw the list. LOADED also saves it back and redraws the player, while
	 * EXPANDED collapses the refresh action. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service with the old
				// list.
				boolean playlistSynced = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist fetchedPlaylist = Audio26564_PlaylistManager.getCurrentPlaylist();
				if (fetchedPlaylist != null)
				{
					playlist = fetchedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// If the service had no playlist or had the old one, it now receives the new
					// list, even when syncServicePlaylist returned early.
					if (playlistSynced)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updatePlayerUi();

					// if service was already running, and if it was already paused, then
					// blink the current time to let user know that the music is paused
					if (audioService != null)
					{
						if ((isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
						{
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy exists, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistSynced = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist fetchedPlaylist = Audio26564_PlaylistManager.getCurrentPlaylist();

				if (fetchedPlaylist != null)
				{
					playlist = fetchedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistSynced)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				disableRefresh();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.Audio26564.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// A status name that is not a PlaylistStatus constant makes valueOf throw
					// IllegalArgumentException.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							disableRefresh();
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors state, position, title and error text into the controls, but only while the service
	 * plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped before any extra is read.
			if (!isPlayingThisPlaylist()) return;

			if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackStateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw a NullPointerException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
				switch (playbackState)
				{
					// Preparing shows pause early, stops blinking and resets the position to 0:00
					// before the track starts.
					case Preparing:
					{
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					}

					case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						showTitleBlink();

						break;
					}

					// Paused starts blinking the time label until a Playing, Preparing or Stopped
					// broadcast stops it.
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;
					}

					case Stopped:
					{
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						showTitleBlink();

						// On stop the title is blanked, unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					// A new title that arrives while the service is stopped is blanked, unless the
					// status already shows no_track.
					if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}
}
