/*
 * Runs an audio playlist screen: it gets a track list, binds to a playback service and a cache
 * service, and mirrors playback in a control bar and a scrolling list of tracks. The playlist is
 * built straight from resource arrays, or, when those tracks are expandable, comes from a playlist
 * manager service whose LOADED and EXPANDED broadcasts replace the local playlist and pass it on
 * to the playback service. onStart binds both services and registers three local receivers, and
 * onStop unbinds and unregisters them again. User input from the control buttons, the options menu
 * and a per-track context menu becomes intents or direct calls to the services. State broadcasts
 * from the playback service update the seek bar, times, title and play/pause buttons, and a
 * background task brings cache entries in line with files on disk.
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

public class Audio26571 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
	private static boolean sShowAds = true;
	/**
	 * Static, so all instances of this activity share one helper; isHelperEnabled asks it whether
	 * it is on, using the key "none".
	 */
	private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Set in onCreate. All three receivers are registered and unregistered through it, so they
	 * only hear broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog, so a recreated dialog reopens at the same
	 * place.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the sections of the track-info dialog. showTrackInfo fills them and the
	 * saved bundle carries them across recreation. onPrepareDialog hides the heading, divider and
	 * text of any section that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before progress dialog 3 is shown and cleared
	 * when the result or an error arrives. It is saved as a parcelable, so a recreated activity
	 * can tell that a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch for pendingItem. Cancelling progress dialog 3 cancels it, and so does
	 * onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a stream item's uri by isNewMetadataUrl. An equal uri skips the metadata fetch
	 * and opens the dialog with empty metadata. The value is saved and restored under the bundle
	 * key LastBad7Html.
	 */
	volatile String lastMetadataUrl;
	/**
	 * Passed to TrackLabels.getLabel to build fallback share text when neither the service nor the
	 * playlist yields any.
	 */
	int currentTrackIndex = -1;
	private Playlist playlist;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	private View trackInfoView;
	/**
	 * Marked "saved": these flags and statusText are written in onSaveInstanceState and read back
	 * in onCreate. needRefreshAction decides whether onCreateOptionsMenu keeps or removes the
	 * refresh item.
	 */
	private boolean needRefreshAction;  // saved
	/**
	 * True when the track arrays describe an expandable playlist. Only then do onStop save the
	 * playlist and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;  // saved
	/**
	 * Set when a refresh spinner is asked for before the menu exists. onCreateOptionsMenu starts
	 * the spinner once refreshItem is found.
	 */
	private boolean startProgressWhenReady;  // saved
	/**
	 * Held so startRefreshProgress and stopRefreshProgress can expand and collapse its action
	 * view. It is null when the menu has not been built yet or the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Pending sound request (1 ringtone, 2 notification, 3 alarm) and its track index. They are
	 * kept across the rationale dialog, the permission prompt and the settings screen; -1 in both
	 * means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private String statusText;  // saved
	/**
	 * Replaced in onStart with the default play mode stored in podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast, so quick successive messages replace its text rather than
	 * queue up.
	 */
	private Toast statusToast = null;
	/**
	 * Tint for the control-bar icons and text. applyToolbarColors replaces it with a colour from
	 * the toolbar theme or from applyColors' argument.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindingPending is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStop unbinds if either is set, so a bind that has not completed yet is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * These switches decide which context-menu entries are offered and which selected ones are
	 * acted on. Ringtone, notification and alarm start off; share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Tells the blinker whether its next tick shows or hides the current-time text.
	 */
	private boolean blinkState = false;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance, when the activity is rebuilt for a
	 * configuration change, and set false again in the next onPause.
	 */
	private boolean configChanging;
	private final Handler mainHandler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private int toolbarColor;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy. Most playback actions
	 * do nothing while it is null.
	 */
	private AudioService audioService;
	// The track index of a track to play immediately when the service is bound...
	private int autoPlayTrack = -1;
	/**
	 * Checked only when autoPlayTrack is -1; if set, track 0 is played when service and playlist
	 * are both present. onCreate clears it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True while the track-info dialog should show. The dialog's OK and cancel clear it, and
	 * onCreate also uses it to choose the load age.
	 */
	boolean showingTrackInfo;  // saved
	private TrackInfoLoader infoTask;
	/**
	 * The cache service and its connection flag. The service is set in cacheServiceConnection, and
	 * the flag is cleared on disconnect and in onStop.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheStatusTask cacheTask;
	/**
	 * Views looked up lazily and cached. titleView and seekBar are cleared in onStop, and
	 * titleView also in playTrack, so the next update looks them up again.
	 */
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Once the playback service connects, aligns its playlist with the local one, acts on any
	 * pending auto-play, and refreshes the control bar and mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service; the cast assumes that whatever was
			// bound through this connection is an AudioService.
			Audio26571.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio26571.this.serviceBound = true;
			// Redraws the control bar first, so the idle or playing state is right before the
			// playlist is reconciled below.
			Audio26571.this.updatePlaybackUi();

			// If the service is paused on this playlist, any blinking left over from an earlier
			// state is stopped, matching how the Paused broadcast is handled.
			if ((Audio26571.this.audioService != null) && (Audio26571.this.isPlayingThisPlaylist()) && (Audio26571.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Audio26571.this.blinker != null)) {
				Audio26571.this.blinker.stop();
			}
			// keep the local playlist and the service playlist in sync
			if (Audio26571.this.playlist != null) {
				if (Audio26571.this.audioService != null) {
					Playlist servicePlaylist = Audio26571.this.audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
						// On a match the service's Playlist instance replaces the local one.
						// Activity, adapter and service then share one object, with the same
						// current index and order.
						if(Audio26571.this.playlist.isSameAs(servicePlaylist)) {
							// same playlist
							Audio26571.this.playlist = servicePlaylist;

							// prime playlist to start with first track, but don't autostart
							Audio26571.this.audioService.startPosition = 0;
							// startPosition is set to 0 and auto-resume turned off, so connecting
							// never starts playback on its own; only the auto-play checks below
							// may start it.
							Audio26571.this.audioService.setAutoResume(false);

							// make sure adapter has playlist that is same as service
							PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// set service playlist to local and prime (no autostart)
						Audio26571.this.audioService.setPlaylist(Audio26571.this.playlist);

						// prime playlist to start with first track, but don't autostart
						Audio26571.this.audioService.startPosition = 0;
						Audio26571.this.audioService.setAutoResume(false);
					}

					// An AutoPlayTrack request plays only when the service is stopped, or paused
					// on another playlist; otherwise the current session goes on. The request is
					// consumed either way, so a later reconnect cannot replay it. Example:
					// AutoPlayTrack 3 while the service is paused on this same playlist leaves it
					// paused and resets autoPlayTrack to -1.
					if (Audio26571.this.autoPlayTrack >= 0) {
						if (Audio26571.this.audioService.isStopped() ||
								(Audio26571.this.audioService.isPaused() && !Audio26571.this.playlist.isSameAs(Audio26571.this.audioService.getPlaylist()))) {
							Audio26571.this.playTrack(Audio26571.this.autoPlayTrack);
						}
						Audio26571.this.autoPlayTrack = -1;
						Audio26571.this.pendingAutoPlay = false;
					} else if (Audio26571.this.pendingAutoPlay) {
						Audio26571.this.playTrack(0);
						Audio26571.this.pendingAutoPlay = false;
					}
				}
			}

			// Icons follow getPlaylistMode and getRepeatMode, where saved preferences take
			// priority over the playlist and the service.
			Audio26571.this.updateShuffleIcon(getPlaylistMode());
			Audio26571.this.updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name){
			// Only the bound flag is cleared here; audioService keeps its reference until
			// onDestroy.
			Audio26571.this.serviceBound = false;
		}
	};
	/**
	 * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
	 * service is bound.
	 */
	private void startPlaylistCacheTask() {
		if (this.audioCacheService != null) {
			if (this.cacheTask != null) {
				// cancel(true) makes the old scan stop at its next isCancelled check, and its
				// onPostExecute skips the repaint, so two scans never both repaint the list.
				this.cacheTask.cancel(true);
			}
			this.cacheTask = new CacheStatusTask();
			// The task reads the playlist and both services through this field each time it runs.
			this.cacheTask.activity = this;
			this.cacheTask.execute();
		}
	}
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio26571.this.audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceRef.get());
			Audio26571.this.cacheServiceBound = true;
			// The shared cache file is selected, then this screen's own cache file is loaded for
			// merging, and only then does the scan start, so the scan reads entries after both
			// steps.
			Audio26571.this.audioCacheService.selectCache("audio_cache.dat");
			Audio26571.this.audioCacheService.loadForMerge("Audio26571_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio26571.this.cacheServiceBound = false;
			Audio26571.this.infoTask = null;
		}
	};
	/**
	 * Each tick flips currentTimeView between visible and hidden, so two ticks make one blink;
	 * blinkState holds which way the next tick goes. Nothing happens until the view has been
	 * looked up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio26571.this.currentTimeView != null) {
				if (Audio26571.this.blinkState) {
					Audio26571.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio26571.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio26571.this.blinkState = (!Audio26571.this.blinkState);
			}
		}
	});
	/**
	 * Polls the service position and reposts itself on the seek bar one second later while the
	 * service plays. When playback stops the chain ends, and updatePlaybackUi starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((Audio26571.this.audioService != null) && (Audio26571.this.seekBar != null)) {
				int i = Audio26571.this.audioService.getCurrentPosition();
				// -1 is the service's value for no position; the bar then gets -1, which SeekBar
				// clamps to its minimum, and the time reads 0:00.
				if (i != -1) {
					Audio26571.this.seekBar.setProgress(i);
					Audio26571.this.setCurrentTimeText(TimeFormatter.format(i));
				} else {
					Audio26571.this.seekBar.setProgress(i);
					Audio26571.this.setCurrentTimeText("0:00");
				}
				if (Audio26571.this.audioService.isPlaying())
				{
					Audio26571.this.seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio26571_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio26571_activity_title);

        // The control bar is inflated from a stub. View.NO_ID makes the inflated root keep the id
        // from its own layout instead of taking one from the stub.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // player related controls...
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Previous, next, shuffle and repeat all use this activity as their click listener, and
        // onClick tells them apart by view id.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that data changes never alter its own size, so
        // notifyDataSetChanged calls skip resizing it.
        this.trackList = ((RecyclerView)findViewById(R.id.recycler));
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);

        boolean infoTaskPersists = false;

        // Restores what onSaveInstanceState wrote; the keys here must match the ones used there.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            // A saved pendingItem means a track-info fetch was running when the old instance went
            // away. That decides the playlist load age below.
            infoTaskPersists = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is put back into the title at once, so the bar does not
            // briefly show nothing.
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning none. The request is consumed by
        // onServiceConnected or updatePlaylistAdapter, whichever first finds both playlist and
        // service.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // Only an idle playlist manager lets this screen start getting a playlist. While one is
        // loading or expanding, its broadcast will deliver the playlist to PlaylistManagerReceiver
        // instead.
        if (!Audio26571_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio26571_track_types, R.array.Audio26571_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Uses a max age of 0 when the track-info dialog is showing or a fetch was
                // pending, and 86,400,000 ms (one day) otherwise; the manager gets it as
                // MAX_AGE_MILLISECS.
                loadPlaylist(this.showingTrackInfo || infoTaskPersists ? 0L : 86400000L);
            }
            else
            {
                // Tracks that are not expandable are built at once from the four resource arrays.
                // They use a fixed asset path, load mode AUTOMATIC, modes from saved preferences
                // and this class's name as playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio26571/playlist_254216_214224_26571";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio26571_track_files, R.array.Audio26571_track_titles, R.array.Audio26571_track_descriptions, R.array.Audio26571_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                this.playlist = trackExpander.build();

                updatePlaylistAdapter();
            }
        }
        else
        {
            // After recreation the bundle already restored these flags, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio26571_track_types, R.array.Audio26571_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion restarts the refresh spinner. As the menu may not exist yet,
            // startRefreshProgress may only record the request for onCreateOptionsMenu.
            if (Audio26571_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // "window" is the window manager's system service name; the rotation is recorded when a
        // display is returned.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

	    // -1 asks applyToolbarColors to take the icon colour from the toolbar theme.
	    applyToolbarColors(-1);
    }

	/**
	 * A color of -1 means derive the active colour from the toolbar theme's text colour; any other
	 * value is used as given. If the theme attribute resolves to 0, activeColor keeps its old
	 * value. The inactive colour is derived from the active one when a toolbar theme exists, and
	 * equals it otherwise. Play, pause, prev, next and the texts get the active tint; shuffle and
	 * repeat start inactive until updateShuffleIcon and updateRepeatIcon run.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
		{
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		final ImageView icon2 = (ImageView)findViewById(R.id.pause);
		if (icon2 != null)
			icon2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.activeColor);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(this.activeColor);

		ImageView previous = (ImageView)findViewById(R.id.prev);
		if (previous != null)
			previous.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(this.activeColor);
	}

    @Override
    protected final void applyColors(int toolbarColor, int toolbarIconColor)
    {
	    // A toolbarColor of -1 leaves the control-bar background as it is. The icon colour is
	    // always passed on, so -1 there falls back to the theme colour.
	    if (toolbarColor != -1)
	    {
		    this.toolbarColor = toolbarColor;

		    LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
		    if (controls != null)
			    controls.setBackgroundColor(this.toolbarColor);
	    }

	    applyToolbarColors(toolbarIconColor);
    }

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding only when neither bound nor in progress avoids a second connection if onStart
        // runs again before the first bind completes.
        if ((!this.serviceBound) && (!this.bindingPending)) {
            this.bindingPending = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // Started before it is bound; onStop only unbinds, so the started cache service can keep
        // working afterwards.
        startService(cacheIntent);
        bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null, and onStop nulls it after unregistering, so
        // each start registers at most one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the bar at once from whatever is known. If the service is not bound yet,
        // onServiceConnected redraws it.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
        // again, a SAVED one reloads the file with a one-day age, and any other status keeps the
        // current playlist.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio26571_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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
    protected void onUserLeaveHint() {}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playlist state each time the screen leaves the foreground,
        // so updatePlaylistAdapter can scroll back to it later.
        savePlaybackPosition();
        // Clears the mark set by onRetainCustomNonConfigurationInstance.
        this.configChanging = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, so a second
        // operation does not overlap a running one.
        if ((this.playlistExpandable) && (!Audio26571_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.bindingPending) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        // Unbound without checking, matching the bind in every onStart; the cache service stays
        // alive because onStart also started it.
        unbindService(this.cacheServiceConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these views makes the next updatePlaybackUi and setTrackTitleText look them up
        // again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and its item dropped, so a late result cannot reach this
        // destroyed activity's dialogs.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being rebuilt for a configuration change; the next onPause
        // clears the mark.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastMetadataUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is written, and onCreate falls back to 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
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
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a playlist template (asset path, AUTOMATIC load, saved modes, class-name id)
     * through the manager's static slot. The intent carries the four resource array ids and the
     * JSON file name. SAVE_AFTER_EXPANDING asks the manager to write the result to the same file
     * loadPlaylist reads. The expanded list returns through PLAYLIST_EXPANDED, which also stops
     * the spinner started here.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio26571_PlaylistManager.class);
	    Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
	    pe.path = "Audio26571/playlist_254216_214224_26571";
	    pe.loadMode = Playlist.LoadMode.AUTOMATIC;
	    pe.shuffleMode = this.getPlaylistMode();
	    pe.repeatMode = this.getRepeatMode();
	    pe.id = getClass().getName();

		// Must be set before startService, because the manager reads the template from this slot.
		Audio26571_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26571_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26571_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26571_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26571_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26571_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Installs or updates the list adapter, starts a cache scan, scrolls to the saved list
     * position, and then, when playlist and service both exist, acts on a pending auto-play
     * request.
     */
    private void updatePlaylistAdapter()
    {
        if (this.trackList == null) {
            return;
        }
        // The adapter is created once; later playlists go into the same adapter through
        // setPlaylist.
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio26571));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        startPlaylistCacheTask();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // listIndex is the first fully visible row written by savePlaybackPosition; it
            // defaults to the top.
            int i = preferences.getInt("listIndex", 0);
            if (this.trackLayoutManager != null) {
                this.trackLayoutManager.scrollToPosition(i);
            }
        }
        // Here both requests play only if the service is stopped, or paused on another playlist.
        // autoPlayTrack is always reset once read, while pendingAutoPlay is cleared after either
        // branch.
        if ((this.playlist != null) && (this.audioService != null))
        {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0)
            {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (this.pendingAutoPlay)
            {
                samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            }
            else
            {
                // No request is pending, so there is nothing to clear.
                return;
            }
            this.pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio26571_activity_title);
	    Analytics.trackEvent("Audio", "Play", "Audio26571");
    }

    /**
     * Marks the index current on the local playlist, then gives the whole playlist to the service
     * and asks it to play from that index. The item is fetched through the adapter; if the adapter
     * cannot supply it, or the service is null, only the current index changes.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackList.getAdapter();

        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(position) : null;
        if ((audioItem != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            // Zero start position and no auto-resume are set before each play intent, as on the
            // other play paths in this class.
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // tell service to start specific index
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);

            // start service to play list starting at index
            startService(intent);

            // Dropping the cached title view lets updatePlaybackUi write the new now-playing text.
            this.titleView = null;
            if (!this.serviceBound)
            {
                this.bindingPending = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file shared by every caller using this name, unlike getPreferences,
     * which is per activity. Repeat and shuffle modes are stored here.
     */
    private SharedPreferences getSettingsPrefs()
    {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the icon, stores its name
     * under REPEAT_MODE with a synchronous commit, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String pOptionalMessage)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((pOptionalMessage != null) && (pOptionalMessage.length() > 0)) {
            showToast(pOptionalMessage);
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. Choosing SEQUENTIAL only
     * changes the mode field and does not restore the old order here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String optionalMessageS)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        // The service playlist gets the same mode. It is reshuffled only when there is no local
        // playlist or matches() says it differs from the local one, which was just shuffled above,
        // so a shared list is not shuffled twice.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffleService;
                if (this.playlist == null) {
                    shuffleService = true;
                } else {
                    shuffleService = !servicePlaylist.matches(this.playlist);
                }
                if (shuffleService)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((optionalMessageS != null) && (optionalMessageS.length() > 0)) {
            showToast(optionalMessageS);
        }
    }

    /**
     * The saved REPEAT_MODE wins and defaults to OFF. valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant and never returns null, so the fallback
     * chain below runs only when getSettingsPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getSettingsPrefs();
        Playlist.RepeatMode repeatMode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null)
        {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences preferences = getSettingsPrefs();
        Playlist.ShuffleMode shuffleMode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null)
        {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes to per-activity preferences: listIndex, which updatePlaylistAdapter scrolls back to,
     * and, when a playlist exists, its playback state name and current index.
     */
    private void savePlaybackPosition()
    {
        if (this.trackLayoutManager == null) {
            return;
        }
        // NO_POSITION, when no row is fully visible, is saved as 0.
        int i = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (i == RecyclerView.NO_POSITION) {
            i = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", i);

                if (this.playlist != null)
                {
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Share is pinned to the action bar when showShareAction is set, otherwise removed. Refresh
     * stays only when needRefreshAction is set, and refreshItem is kept for the spinner. A spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked entries always follow the saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                MenuItem checkedItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any mode without its own case check repeat_mode_off.
                int i = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    default:
                        break;
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                }
                MenuItem checkedItem = repeatMenu.findItem(i);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave handled false fall through to the superclass. This includes repeat items
     * when there is no playlist and both shuffle items, which therefore also reach the superclass
     * after setting the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // For this item only a no-current-track message is shown.
            case R.id.goto_current_track:
            {  // go to currently playing track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {  // refresh playlist
                // The list position is saved before the expansion replaces the playlist, so the
                // new adapter can scroll back to it.
                savePlaybackPosition();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio26571_activity_title);
	            Analytics.trackEvent("Audio", "Refresh", "Audio26571");
	            Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {  // stop playing
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Share text is tried in order: the service's now-playing text plus the remote
                // item's uri, then the local playlist's current item, then a label for
                // currentTrackIndex. Example: now-playing "Track A" with a remote item gives the
                // listening_to text for "Track A", a space, and the item's uri.
                String msg = "";
                if ((this.audioService != null) && (this.audioService.hasTrack()))
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // Only remote items add their uri; a local asset path is not shared.
                    if ((currentItem != null) && (currentItem.isRemote()))
                    {
                        msg = msg + (msg.length() > 0 ? " " : "") + currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    msg = buildShareText(this.playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, new Object[] { TrackLabels.getLabel(this, this.currentTrackIndex) });
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(intent);
                handled = true;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when the service exists, a local playlist exists and the service holds a playlist
     * isSameAs it. Most control updates and every AudioServiceReceiver message depend on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, plus
     * the groups PlaylistAdapter adds for caching) and the item id carries the track index.
     * onContextItemSelected decodes both, so the numbers must stay in step.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex) {
		if ((this.playlist != null) && (this.playlist.isValidIndex(itemIndex))) {
			AudioItem audioItem = this.playlist.getItem(itemIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs a phone; hasPhoneService also answers true when no TelephonyManager
			// is available.
			if ((this.ringtoneEnabled) && (hasPhoneService())) {
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			// The last argument is true only when this item is the current track of the playlist
			// the service holds.
			PlaylistAdapter.addCacheMenuItems(contextMenu, itemIndex, audioItem, this.audioCacheService, this.audioService, isPlayingThisPlaylist() && this.playlist.isCurrentIndex(itemIndex));
			if (this.shareEnabled) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track index and the group id picks the action. An id of -1, or an unknown
	 * group, goes to the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);

		int index = item.getGroupId();
		Intent intent = null;
		boolean hasPermission = false;
		switch (index) {
			// For the three sound actions, write-settings access is checked first. With it, the
			// storage permission is checked next; without it, the settings screen is offered and
			// onActivityResult continues the chain.
			case 1:
				if (this.ringtoneEnabled) {
					hasPermission = canWriteSystemSettings();
					if (hasPermission) {
						requestStorageThenSet(1, itemId);
					} else {
						requestWriteSettingsThenSet(1, itemId);
					}
				}
				break;
			case 2:
				if (this.notificationSoundEnabled) {
					hasPermission = canWriteSystemSettings();
					if (hasPermission) {
						requestStorageThenSet(2, itemId);
					} else {
						requestWriteSettingsThenSet(2, itemId);
					}
				}
				break;
			case 3:
				if (this.alarmSoundEnabled) {
					hasPermission = canWriteSystemSettings();
					if (hasPermission) {
						requestStorageThenSet(3, itemId);
					} else {
						requestWriteSettingsThenSet(3, itemId);
					}
				}
				break;
			// Share text comes from buildShareText for the chosen row; it falls back to the
			// currentTrackIndex label only when that text is empty.
			case 4:
				if (this.shareEnabled) {
					AudioItem audioItem = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, new Object[]{TrackLabels.getLabel(this, this.currentTrackIndex)});
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item and shows progress dialog 3; onPrepareDialog then starts the fetch
			// that fills the info dialog.
			case 6:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Download, then play, for downloadable items that are not live streams. The play
			// intent carries the track index, playlist id, manager prefix, optional title and a
			// second PendingIntent that reloads this screen's playlist file. It is then given to
			// the cache service as the autoplay intent.
			case 11:
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
						// Each PendingIntent takes its own code from RequestCodes.next;
						// PendingIntents with equal intents and request codes would otherwise be
						// treated as one. Both are immutable.
						final int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String trackTitle = audioItem.title;
						final Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio26571_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && (!trackTitle.isEmpty())) {
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio26571_PlaylistManager.createLoadIntent(this, "Audio26571_playlist.json");
						PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
						playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPending);
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as an intent, which also starts the service.
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio26571_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio26571");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only, with AUTOPLAY false, under the same item checks as above.
			case 12:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(audioItem.uri, false);
						} else {
							Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (this.playlist != null) {
					if (this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			// Both play groups start playback from the chosen track, exactly like a tap on its
			// row.
			case 14:
				playTrack(itemId);
				getEventName();
				getString(R.string.Audio26571_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26571");
				break;
			case 15:
				playTrack(itemId);
				getEventName();
				getString(R.string.Audio26571_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio26571");
				break;
			// Pause, like stop below, is sent only when the chosen row is the current track of the
			// playlist the service holds.
			case 16:
				if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoResume(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Resets stored progress to 0. For the track now current in the service it also seeks
			// to 0; for any other track only the cache service's saved progress is cleared, if
			// that service is bound. hasPermission records whether a reset happened and triggers a
			// list repaint.
			case 18:
				if ((this.audioService != null) && (this.playlist != null)) {
					if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId))) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoResume(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						}
						hasPermission = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
						hasPermission = true;
					}
					if (hasPermission) {
						RecyclerView.Adapter adapter = this.trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file directly through a bound service, otherwise by a DELETE
			// intent carrying the item's uri.
			case 19:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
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
     * Records the pending request first so the dialog and permission callbacks can finish it. If
     * write-external-storage is granted, the sound is set at once and the pending fields cleared.
     * Otherwise the system prompt is shown, preceded by a rationale dialog when the platform says
     * one is due. The request code 1, 2 or 3 tells onRequestPermissionsResult which sound type to
     * set.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
	    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
	    {
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
		    {
			    showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
			    {
				    @Override
				    public final void onClick(DialogInterface dialog, int which)
				    {
					    // Only the positive button goes on to the system prompt; negative and any
					    // other button clear the pending request.
					    switch (which)
					    {
						    case DialogInterface.BUTTON_NEGATIVE:
						    {
							    Audio26571.this.permissionRequestCode = -1;
							    Audio26571.this.permissionTrackIndex = -1;
							    return;
						    }
						    case DialogInterface.BUTTON_POSITIVE:
						    {
							    ActivityCompat.requestPermissions(Audio26571.this,
									    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									    Audio26571.this.permissionRequestCode);
							    return;
						    }
						    default:
						    {
							    Audio26571.this.permissionRequestCode = -1;
							    Audio26571.this.permissionTrackIndex = -1;
							    return;
						    }
					    }
				    }
			    }, new DialogInterface.OnCancelListener()
			    {
				    @Override
				    public final void onCancel(DialogInterface dialog)
				    {
					    Audio26571.this.permissionRequestCode = -1;
					    Audio26571.this.permissionTrackIndex = -1;
				    }
			    });
		    }
		    else
		    {
			    ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
		    }
	    }
	    else
	    {
		    // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
		    // nothing but still clears the pending fields.
		    switch (requestCode)
		    {
			    default:
				    break;
			    case 1:
				    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				    break;
			    case 2:
				    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				    break;
			    case 3:
				    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
		    }
		    this.permissionRequestCode = -1;
		    this.permissionTrackIndex = -1;
	    }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Handles codes 1 to 3 here; other codes go to the superclass. An empty result array, which
     * the platform sends when the request was interrupted, counts as denied. The pending fields
     * are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean ok = false;
        switch (requestCode)
        {
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1:
            {
                if (grantResults.length > 0) {
                    ok = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                if (ok) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0) {
                    ok = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                if (ok) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0) {
                    ok = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                if (ok) {
                    setAsSound(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Always explains first. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult checks the permission again and continues with
     * requestStorageThenSet.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
	    showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
	    {
		    @Override
		    public final void onClick(DialogInterface dialog, int which)
		    {
			    switch (which)
			    {
				    case DialogInterface.BUTTON_NEGATIVE:
				    {
					    Audio26571.this.permissionRequestCode = -1;
					    Audio26571.this.permissionTrackIndex = -1;
					    return;
				    }
				    case DialogInterface.BUTTON_POSITIVE:
				    {
					    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					    intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
					    Audio26571.this.startActivityForResult(intent, 50);
					    return;
				    }
				    default:
				    {
					    Audio26571.this.permissionRequestCode = -1;
					    Audio26571.this.permissionTrackIndex = -1;
					    return;
				    }
			    }
		    }
	    }, new DialogInterface.OnCancelListener()
	    {
		    @Override
		    public final void onCancel(DialogInterface dialog)
		    {
			    Audio26571.this.permissionRequestCode = -1;
			    Audio26571.this.permissionTrackIndex = -1;
		    }
	    });
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSystemSettings() {
	    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Called with fetched metadata or the empty marker. It clears the pending fetch, then on the
     * main thread removes progress dialog 3, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata)
    {
        this.pendingTask = null;
        this.pendingItem = null;

        if (this.mainHandler != null)
        {
            this.mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio26571.this.removeDialog(3);
                    // Null metadata, or the empty() instance, means no stream details: the title
                    // stays plain and the stream section stays empty, so it is hidden.
                    if ((metadata == null) || (metadata == ShoutcastMetadata.empty()))
                    {
                        Audio26571.this.trackInfoTitle = audioItem.title;
                        Audio26571.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title is added after a blank line. Example: item "Track A" with
                        // song "Song B" gives "Track A", two line separators, then "Song B".
                        if (metadata.getSongTitle().length() > 0) {
                            Audio26571.this.trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle());
                        } else {
                            Audio26571.this.trackInfoTitle = audioItem.title;
                        }
                        // One line each for online or offline status (online when status is
                        // non-zero), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        Audio26571.this.trackInfoShoutcast = (Audio26571.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio26571.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners) }) + lineSeparator + Audio26571.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(metadata.peakListeners) }) + lineSeparator + Audio26571.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(metadata.maxListeners) }) + lineSeparator + Audio26571.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(metadata.bitrate) }));
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for any track shown through this path.
                    Audio26571.this.trackInfoArtist = "";
                    Audio26571.this.trackInfoAlbum = "";
                    Audio26571.this.trackInfoYear = "";
                    Audio26571.this.trackInfoDescription = audioItem.description;
                    Audio26571.this.trackInfoScrollY = 0;

                    Audio26571.this.showingTrackInfo = true;
                    Audio26571.this.showDialog(2);

                    // The analytics label depends on whether the uri differs from lastMetadataUrl.
                    if (Audio26571.this.isNewMetadataUrl(audioItem.uri)) {
	                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
	                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for any non-null url that differs from lastMetadataUrl; a null url never counts as new.
     */
    private boolean isNewMetadataUrl(String url)
    {
        return (url != null) && (!url.equals(this.lastMetadataUrl));
    }

    /**
     * Dialog 2 inflates a new track-info view each time it is created and keeps it in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. Its OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
            {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                Audio26571.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio26571.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // removeDialog drops the managed instance, so the next showDialog(3)
                        // builds a fresh one.
                        if (Audio26571.this.pendingTask != null)
                        {
                            Audio26571.this.pendingTask.cancel(true);
                            Audio26571.this.pendingTask = null;
                            Audio26571.this.pendingItem = null;
                            Audio26571.this.removeDialog(3);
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

    /**
     * Runs on every showDialog. For 2 it fills the sections from the trackInfo fields, hiding
     * heading, divider and text of each empty one. For 3 it starts the fetch for pendingItem:
     * stream metadata, an asset read or a remote read, chosen by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);
        if (id == 2)
        {
            if ((this.showingTrackInfo) && (this.trackInfoView != null))
            {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A missing or empty title shows track_has_no_title instead of a blank line.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHead = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHead != null) {
                        artistHead.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View headerView = this.trackInfoView.findViewById(R.id.album_heading);
                View divView = this.trackInfoView.findViewById(R.id.album_line);
                TextView contentView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null)
                    {
                        contentView.setText(this.trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.year_heading);
                divView = this.trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null)
                    {
                        contentView.setText(this.trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null)
                    {
                        contentView.setText(this.trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
                headerView = this.trackInfoView.findViewById(R.id.description_heading);
                divView = this.trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null)
                    {
                        contentView.setText(this.trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, so it runs after the
                        // new text has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio26571.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (divView != null) {
                        divView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null)
            {
                // For live streams, metadata is fetched only when the uri differs from
                // lastMetadataUrl; otherwise the dialog opens at once with empty metadata.
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream)
                {
                    if (isNewMetadataUrl(audioItem.uri))
                    {
                        this.pendingItem = audioItem;
                        TrackInfoLoader.ResultListener metadataCallback = new Audio26571TrackDownloadListener(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
                        this.pendingTask = fetchTask;
                        fetchTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    // Other items read their info either from the app's assets or from their
                    // remote uri; both report back through the same callback.
                    this.pendingItem = audioItem;
                    MetadataCallback assetCallback = new Audio26571TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
                        this.pendingTask = assetTask;
                        try
                        {
                            String assetPath = audioItem.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened drops the pending fetch and posts the
                            // error task, so the progress dialog is not left waiting for a result.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio26571TrackInfoErrorTask(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(assetCallback);
                        this.pendingTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            {
                // With no pendingItem, the failure task is posted and an error event recorded
                // instead of starting a fetch.
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Audio26571TrackInfoFailedTask(this));
                }
	            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the storage step runs next; if not, the pending request is dropped. Every result
     * still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1)) {
                    requestStorageThenSet(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when no TelephonyManager is returned, and otherwise when the device reports any phone
     * type other than NONE.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-stream item, and
     * a phone when a ringtone is asked for. Each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int trackIndex, final int ringtoneType)
    {
        String storageState = Environment.getExternalStorageState();
        if ("mounted".equals(storageState))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        // Notification and alarm sounds skip the phone check; only ringtones need
                        // one.
                        if ((hasPhoneService()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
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
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String settingName;
        switch (ringtoneType)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                settingName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                settingName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                settingName = getString(R.string.alarm_sound);
        }
        return settingName;
    }

    /**
     * Gives "title (artist, album, year)" with only the details that are present, comma separated,
     * plus the uri for remote items. Without a title the uri alone is used. The result is always
     * passed through listening_to, even when the text stays empty for a null item.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
	        if (title != null && title.length() > 0)
	        {
		        text = title;
		        String artist = audioItem.artist;
		        String album = audioItem.album;
		        String year = audioItem.year;

		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;
		        // Example: title "A", no artist, album "B" and year "C" gives "A (B, C)"; with no
		        // details at all the parentheses are left out.
		        if (hasArtist || hasAlbum || hasYear)
		        {
			        String textWithDetails = text + " (";
			        if (hasArtist)
			        {
				        textWithDetails = textWithDetails + artist;
				        if (hasAlbum)
				        {
					        textWithDetails = textWithDetails + ", " + album;
					        if (hasYear) {
						        textWithDetails = textWithDetails + ", " + year;
					        }
				        }
				        else if (hasYear) {
					        textWithDetails = textWithDetails + ", " + year;
				        }
			        }
			        else if (hasAlbum)
			        {
				        textWithDetails = textWithDetails + album;
				        if (hasYear) {
					        textWithDetails = textWithDetails + ", " + year;
				        }
			        }
			        else if (hasYear)
			        {
				        textWithDetails = textWithDetails + year;
			        }
			        textWithDetails = textWithDetails + ")";
			        text = textWithDetails;
		        }
		        // The space is added only when text is non-empty, though here it always holds at
		        // least the title.
		        if (audioItem.isRemote()) {
			        text = text + (text.length() > 0 ? " " : "") + audioItem.uri;
		        }
	        }
	        else
	        {
		        // A null or empty uri leaves the text empty.
		        String url = audioItem.uri;
		        if ((url != null) && (url.length() > 0)) {
			        text = audioItem.uri;
		        }
	        }
        }
        return getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Play gives the local playlist to the service and starts at its current index (0 with no
     * playlist); pause and stop are sent as service intents. Prev and next drive the service when
     * it holds this playlist; otherwise they only move the local current index and repaint the
     * list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int viewId = view.getId();

	    if (viewId == R.id.play)
        { // start playback
		    if (this.audioService != null) {
			    this.audioService.setPlaylist(this.playlist);
			    this.audioService.startPosition = 0;
			    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
			    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			    startService(intent);
			    getEventName();
			    getString(R.string.Audio26571_activity_title);
		    	Analytics.trackEvent("Audio", "Play", "Audio26571");
		    }
	    }
	    else if (viewId == R.id.pause)
        { // pause playback
		    if (this.audioService != null) {
			    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
		    }
	    }
	    else if (viewId == R.id.stop)
        { // stop playback
		    if (this.audioService != null) {
			    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		    }
	    }
	    else if (viewId == R.id.prev)
        { // previous track
		    // Without this playlist in the service, moving the local index changes which row is
		    // marked current, ready for the next Play.
		    if (isPlayingThisPlaylist()) {
			    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
		    } else {
			    if (this.playlist != null) {
				    this.playlist.previous();
				    RecyclerView.Adapter adapter = this.trackList.getAdapter();
				    if (adapter != null) {
					    adapter.notifyDataSetChanged();
				    }
			    } else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
		    }
	    }
	    else if (viewId == R.id.next)
        { // next track
		    if (isPlayingThisPlaylist()) {
			    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
		    } else {
			    if (this.playlist != null) {
				    this.playlist.next(Playlist.AdvanceReason.MANUAL);
				    RecyclerView.Adapter adapter = this.trackList.getAdapter();
				    if (adapter != null) {
					    adapter.notifyDataSetChanged();
				    }
			    } else {
				    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
		    }
	    }
	    else if (viewId == R.id.indicator_shuffle)
	    {
		    // Shuffle toggles between its two modes and shows a toast saying which is now on.
		    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
		    {
			    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    }
		    else
		    {
			    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    }
	    }
	    else if (viewId == R.id.indicator_repeat)
	    {
		    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
		    // each step.
		    Playlist.RepeatMode repeatMode = getRepeatMode();
		    switch (repeatMode)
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
			    default:
				    break;
		    }
	    }
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu exists;
     * otherwise records the request for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clears a recorded request even when no menu item exists, so a later menu build does not
     * start a stale spinner.
     */
    private void stopRefreshProgress()
    {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again and rebuilds the control bar. With no service, or a service on
     * another playlist, it shows idle values (0:00 times, no_track title, blinking time) and
     * repaints the list. Otherwise it copies duration, position and title from the service,
     * schedules the position updater if playing, and attaches a seek listener.
     */
    private void updatePlaybackUi()
    {
        this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (this.seekBar != null)
        {
            if ((this.audioService == null) || (!isPlayingThisPlaylist()))
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayButtonState(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack())
                {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or it shows the no_track placeholder; otherwise the existing text
                    // stays.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = this.audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second position polling, one second from now.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // fromUser filters out progress set by the updater and by broadcasts.
                        // Seeking happens only while the service holds this playlist, but the time
                        // text follows the drag either way.
                        if ((fromUser) && (Audio26571.this.audioService != null))
                        {
                            if (Audio26571.this.isPlayingThisPlaylist()) {
                                Audio26571.this.audioService.seekTo(progress);
                            }
                            Audio26571.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                setPlayButtonState(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMillis as MAX_AGE_MILLISECS. The
     * result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.action.LOAD", null, this, Audio26571_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26571_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes this playlist in the manager's static slot before starting the service, so the
     * save request finds it there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.action.SAVE", null, this, Audio26571_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio26571_playlist.json");
        Audio26571_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Pause shows only when playing is reported and the service holds this playlist; otherwise
     * play shows. When both buttons exist, exactly one is visible after each call.
     */
    private void setPlayButtonState(boolean isPlaying) {
        isPlaying = (isPlaying) && (isPlayingThisPlaylist());
        if (this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any unlisted mode reset the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE only changes the tint to active and keeps the current drawable.
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain icon, inactive and
     * active tint respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the one cached toast gets the new text, so a new
     * message replaces the one on screen.
     */
    private void showToast(String text)
    {
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        if (this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.statusToast != null)
        {
            this.statusToast.setText(text);
            this.statusToast.show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Looks the view up on first use; later calls reuse it. startTimeBlink relies on this view
     * having been found here.
     */
    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when no view exists, so it is saved in the bundle and still
     * steers updatePlaybackUi's title check.
     */
    private void setTrackTitleText(String text)
    {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = ((TextView)findViewById(R.id.track_title));
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Nothing happens until setCurrentTimeText has found the time view; the view is made visible
     * as blinking starts.
     */
    private void startTimeBlink()
    {
        if ((this.blinker != null) && (this.currentTimeView != null))
        {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // true if the cache service has a file on disk for the given cache key
    private static boolean fileExists(Audio26571 activity, String key)
    {
        return (activity.audioCacheService != null) && (key != null) && (key.length() > 0) && (new File(activity.audioCacheService.getPath(key)).exists());
    }

    // hands the given playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Only when the service's playlist does not match the local one, but isSameAs the
                // new one, is the service's track position carried over to the new list.
                if (!servicePlaylist.matches(this.playlist))
                {
                    // A service holding some other playlist is left alone: nothing is handed over
                    // and startPosition is not touched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when it still points at the item the service
                    // plays. Otherwise the item is searched in the new list by identity, then by
                    // uri. Example: service index 4 whose item differs from getCurrentItem, with
                    // that item at position 2 of the new list, makes 2 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state, so the adapter draws the
                // right state for the current row.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // When the service has no playlist yet, the new one is set without any carry-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * An AsyncTask that walks the playlist off the main thread, bringing the cache service's
     * entries in line with files on disk and with what the playback service is doing. It returns
     * whether any entry changed, and onPostExecute repaints the list only then and only if not
     * cancelled. It reads the activity's fields from the background thread through the activity
     * field set by startPlaylistCacheTask.
     */
    final class CacheStatusTask
            extends AsyncTask
    {
        Audio26571 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;
            if ((!isCancelled()) && (modified.booleanValue()))
            {
                if (this.activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean isModified;
            // Both settings are read once per scan, so a change made during the scan applies from
            // the next one.
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null))
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null)
                {
                    boolean isThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, the empty item stands in, so no row counts
                    // as current.
                    AudioItem currentItem = isThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    isModified = false;
                    for (int k = 0; (k < count) && (!isCancelled()); k++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(k);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem deviceCacheItem = this.activity.audioCacheService.getItem(url);
                                // Cached entries lose the mark when caching is off or the file is
                                // missing. DOWNLOADED entries become cached when their file exists
                                // and drop back to NONE when it does not.
                                if (deviceCacheItem.cached)
                                {
                                    boolean useExternalStorage = (cacheEnabled) && (Audio26571.fileExists(this.activity, url));
                                    if (!useExternalStorage)
                                    {
                                        this.activity.audioCacheService.setInCache(url, false);
                                        isModified = true;
                                    }
                                }
                                else if (deviceCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists = (cacheEnabled) && (Audio26571.fileExists(this.activity, url));
                                    if (cachedFileExists) {
                                        this.activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    isModified = true;
                                }
                                CacheItem.CacheState cacheState = deviceCacheItem.state;
                                // With auto-download on, a queued item is downloaded now if it is
                                // downloadable and not a live stream. Otherwise a PLAYING or
                                // STREAMING entry that is not the service's current item is marked
                                // STOPPED.
                                if ((autoDownload) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                                        this.activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else
                                {
                                    if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    {
                                        if ((!isThisPlaylist) || (!isCurrent))
                                        {  // current item isn't playing
                                            this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                            isModified = true;
                                        }
                                    }
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves the
                            // entry as it is.
                            if ((isThisPlaylist) && (isCurrent))
                            {  // current item is playing
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    isModified = true;
                                }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    isModified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the disk checks run; queued, playing and
                    // current states are left alone.
                    int count = this.activity.playlist.size();
                    isModified = false;
                    for (int k = 0; (k < count) && (!isCancelled()); k++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(k);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.hasEntry(url))
                            {
                                CacheItem deviceCacheItem = this.activity.audioCacheService.getItem(url);
                                if (deviceCacheItem.cached)
                                {
                                    boolean useExternalStorage = (cacheEnabled) && (Audio26571.fileExists(this.activity, url));
                                    if (!useExternalStorage)
                                    {
                                        this.activity.audioCacheService.setInCache(url, false);
                                        isModified = true;
                                    }
                                }
                                else if (deviceCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cachedFileExists = (cacheEnabled) && (Audio26571.fileExists(this.activity, url));
                                    if (cachedFileExists) {
                                        this.activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    isModified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null)
            {
                AudioCacheService service = this.activity.audioCacheService;
                isModified = false;
            }
            else
            {
                isModified = false;
            }
            return new Boolean(isModified);
        }

        @Override
        protected final void onCancelled() {}
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Ignores every broadcast while the service does not hold this playlist, so another screen's
     * playback never touches this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio26571.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (Audio26571.this.audioService != null) {
                            Audio26571.this.setTrackTitleText(Audio26571.this.audioService.getNowPlayingText());
                        }
                        Audio26571.this.setPlayButtonState(true);
                        Audio26571.this.startTimeBlink();
                        if (Audio26571.this.seekBar != null) {
                            Audio26571.this.seekBar.setProgress(0);
                        }
                        Audio26571.this.setCurrentTimeText("0:00");
                        break;
                    // The seek bar is looked up again if onStop dropped it, since a Stopped
                    // broadcast may arrive before any redraw.
                    case Stopped:
                        if (Audio26571.this.seekBar == null) {
                            Audio26571.this.seekBar = (SeekBar)Audio26571.this.findViewById(R.id.seekbar);
                        }
                        if (Audio26571.this.seekBar != null) {
                            Audio26571.this.seekBar.setProgress(0);
                        }
                        Audio26571.this.setCurrentTimeText("0:00");
                        Audio26571.this.setPlayButtonState(false);
                        Audio26571.this.startTimeBlink();
                        // The title is cleared unless it already shows the no_track placeholder.
                        if ((Audio26571.this.statusText != null) &&
                            (!Audio26571.this.statusText.equals(Audio26571.this.getString(R.string.no_track)))) {
                            Audio26571.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio26571.this.updatePlaybackUi();
                        Audio26571.this.setPlayButtonState(true);
                        Audio26571.this.startTimeBlink();
                        break;
                    // Pause stops the blinking, so the paused time stays readable.
                    case Paused:
                        Audio26571.this.setPlayButtonState(false);
                        if (Audio26571.this.blinker != null) {
                            Audio26571.this.blinker.stop();
                        }
                        break;
                    default:
                        break;
                }

                // The list is repainted after every state change, so row indicators follow
                // playback.
                RecyclerView.Adapter adapter = Audio26571.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The time text is updated only while the seek bar is cached.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio26571.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    Audio26571.this.seekBar.setProgress(position);
                    Audio26571.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty text becomes no_track. While the service is stopped and a real title shows,
            // new text is replaced by an empty string.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if ((stringExtra == null) || (stringExtra.length() == 0)) {
                    stringExtra = Audio26571.this.getString(R.string.no_track);
                }
                else if ((Audio26571.this.audioService != null) && (Audio26571.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio26571.this.statusText != null) && (!Audio26571.this.statusText.equals(Audio26571.this.getString(R.string.no_track)))) {
                    stringExtra = "";
                }
                Audio26571.this.setTrackTitleText(stringExtra);
                return;
            }
            // An ERROR broadcast with a message shows that message in the title area.
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio26571.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
            return;
        }
    }

    /**
     * Takes the playlist the manager published in its static slot after a load or expansion,
     * applies the saved modes, syncs it into the service and rebuilds the list. A failed load
     * starts an expansion instead; a finished expansion stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced. It stays true only when a service
                // exists and holds either no playlist or one isSameAs the old local playlist.
                if ((Audio26571.this.audioService == null) || ((Audio26571.this.audioService.getPlaylist() != null) && (!Audio26571.this.audioService.getPlaylist().isSameAs(Audio26571.this.playlist)))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio26571.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio26571.this.getPlaylistMode();

                Playlist loadedPlaylist = Audio26571_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio26571.this.playlist = loadedPlaylist;
                    Audio26571.this.playlist.repeatMode = repeatMode;
                    Audio26571.this.playlist.shuffleMode = shuffleMode;
                    Audio26571.this.syncServicePlaylist(Audio26571.this.playlist);
                    Audio26571.this.updatePlaylistAdapter();

                    Audio26571.this.updateShuffleIcon(Audio26571.this.getPlaylistMode());
                    Audio26571.this.updateRepeatIcon(Audio26571.this.getRepeatMode());

                    // After a load the new playlist is saved back through the manager at once.
                    Audio26571.this.savePlaylist();
                    // Only a service that held no playlist or the old local one is switched, so a
                    // service busy with another playlist keeps it.
                    if (updateService)
                    {
                        Audio26571.this.audioService.setPlaylist(Audio26571.this.playlist);
                        Audio26571.this.audioService.startPosition = 0;
                    }
                    Audio26571.this.updatePlaybackUi();
                    // Same blink handling as in onServiceConnected: a paused service on this
                    // playlist stops the blinker that updatePlaybackUi may have started.
                    if ((Audio26571.this.audioService != null) && (Audio26571.this.isPlayingThisPlaylist()) && (Audio26571.this.audioService.getState() == AudioService.PlaybackState.Paused) && (Audio26571.this.blinker != null)) {
                        Audio26571.this.blinker.stop();
                    }
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is rebuilt by expansion.
                Audio26571.this.startPlaylistExpand();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same service rule as for a load; an expanded list is not saved here, since the
                // expand intent already asked the manager to save it.
                if ((Audio26571.this.audioService == null) || ((Audio26571.this.audioService.getPlaylist() != null) && (!Audio26571.this.audioService.getPlaylist().isSameAs(Audio26571.this.playlist)))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio26571.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio26571.this.getPlaylistMode();

                Playlist expandedPlaylist = Audio26571_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    Audio26571.this.playlist = expandedPlaylist;
                    Audio26571.this.playlist.repeatMode = repeatMode;
                    Audio26571.this.playlist.shuffleMode = shuffleMode;
                    Audio26571.this.syncServicePlaylist(Audio26571.this.playlist);
                    Audio26571.this.updatePlaylistAdapter();

                    Audio26571.this.updateShuffleIcon(Audio26571.this.getPlaylistMode());
                    Audio26571.this.updateRepeatIcon(Audio26571.this.getRepeatMode());
                    if (updateService)
                    {
                        Audio26571.this.audioService.setPlaylist(Audio26571.this.playlist);
                        Audio26571.this.audioService.startPosition = 0;
                    }
                }
                Audio26571.this.stopRefreshProgress();
                return;
            }
            // Only ERROR broadcasts carrying a STATUS are acted on. Only ERROR_EXPANDING changes
            // the screen, by stopping the spinner; save and load errors return without any change.
            if (!"com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Audio26571.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio26571.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
