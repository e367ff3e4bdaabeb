/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView, drives a
 * play/pause/seek control bar, and sends most playback commands to AudioService as started-service
 * intents while reading state back from the bound service object. The playlist is built straight
 * from resource arrays or, when it is expandable, by Audio34187_PlaylistManager, which reports
 * back through local broadcasts and hands the list over through its static loaded-playlist slot.
 * AudioCacheService is bound alongside, so TrackInfoLoadTask can bring each track's cache state in
 * line with the files on storage and with what AudioService is playing. onStart binds both
 * services and registers three receivers, onStop undoes all of that, and most methods allow
 * audioService, cacheService or playlist to be null in between.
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
 * The adapter, the context menu helper and the control buttons all call back into this one object
 * through the implemented listener interfaces. Every callback works on the shared playlist,
 * audioService and cacheService fields, so a change in how one callback updates those fields is
 * seen by all the others.
 */
public class Audio34187 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
	//----- Static Variables -----
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so all instances of this activity share one helper; isHelperEnabled asks it with the
	 * key "none".
	 */
	private static AndromoActivity.ActivityHelper andromoHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
	 * them, and any other id goes to the superclass, so these values must stay apart from ids the
	 * base class handles.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_TRACK_INFO = 3;

	//-----  Member Variables -----
	private Playlist playlist;

	// Services
	private AudioService audioService; // Can be null
	/**
	 * Non-null only between registration in onStart and unregistration in onStop. The null check
	 * in onStart relies on this to avoid registering a second receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection and cleared by onStop or on disconnect; the cacheService
	 * reference itself is not cleared by either.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set once the cache service connects. When it is null, the context menu actions fall back to
	 * sending DOWNLOAD or DELETE intents to AudioCacheService, and logCacheState starts no scan.
	 */
	private AudioCacheService cacheService; // Can be null
	/**
	 * Follows the same lifecycle as audioServiceReceiver: created and registered in onStart,
	 * unregistered and set to null in onStop.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * All three receivers use this manager, so they only see broadcasts sent inside this app
	 * process through LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * At most one cache scan runs at a time. logCacheState cancels the previous task before it
	 * creates a new one, and onStop cancels the running one.
	 */
	private TrackInfoLoadTask cacheTask;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its rows, and
	 * onSaveInstanceState reads its scroll view's position.
	 */
	private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved under "TrackInfoScrollY" only while the
     * dialog is showing, reset to 0 by showTrackInfo, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by applyTrackInfo and saved and restored through the bundle. A null
     * or empty value hides the matching heading, divider and text in the info dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null means a fetch was requested. It is saved as
     * "GettingTrackInfo", so after recreation onCreate loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
	/**
	 * The fetch task now running, if any. It is cancelled by the progress dialog's cancel listener
	 * and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewTrackHtml against a track URI. Being volatile, a write made on a worker
     * thread becomes visible to the main thread, which reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist must come from Audio34187_PlaylistManager rather than straight from
     * the resource arrays. It decides whether onStop saves the list and whether onRestart checks
     * for a newer one.
     */
    private boolean playlistExpandable;
	/**
	 * onCreate resets it to false. While it is true, the service connection or refreshPlaylistView
	 * plays track 0 once the list and the service are both ready.
	 */
	private boolean startPlayPending;
    /**
     * Set to true when a configuration change retains the instance, and back to false in onPause.
     */
    private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh menu item only after onCreateOptionsMenu has kept it. While it is null,
     * showProgress records its request in startProgressWhenReady instead.
     */
    private MenuItem refreshItem;
	/**
	 * A spinner request made before the menu existed; onCreateOptionsMenu applies it. It is saved
	 * across recreation as "StartProgressWhenActionReady".
	 */
	private boolean startProgressWhenReady;
	/**
	 * Controls whether onCreateOptionsMenu keeps or removes the refresh action. It is true
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo shows the info dialog until the OK button or a cancel
	 * closes it. It is saved so a recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;

	private TrackInfoLoader playlistNotifier; // Can be null

	/**
	 * These views are looked up lazily by the setters. onStop sets seekBar and trackTitleView to
	 * null so they are looked up again after the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 in the code shown here. It is passed to TrackLabels.getLabel as the fallback when
	 * no share text could be built.
	 */
	int selectedIndex = -1;
	/**
	 * Remembers which sound request (group 1 to 3) and which track index are waiting while a
	 * permission dialog or the settings screen is open. A value of -1 means nothing is pending,
	 * and every exit path resets both fields.
	 */
	private int pendingGroupId = -1;
	private int pendingItemId = -1;

	/**
	 * Overwritten in each onStart from PodcastPreferences.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Created once and reused, so each new message replaces the text of the toast already on
	 * screen instead of queueing another toast.
	 */
	private Toast toast = null;

	/**
	 * ARGB start values only; applyThemeColors replaces both before the controls are tinted.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int controlsBackgroundColor;
	private String statusText; // This is set only when title view is found

	/**
	 * These two flags together guard against a double bind. serviceStarting covers the gap between
	 * bindService and onServiceConnected, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Feature switches for the track context menu. With these values, the ringtone, notification
	 * and alarm items are neither added nor acted on, and share is.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	// Current visibility state of the blinking time text
	private boolean blinkVisible = false;

	/**
	 * Created on the thread that builds the activity, the main thread, so Runnables posted here
	 * from task callbacks touch views safely.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Comes from the "AutoPlayTrack" intent extra. It is consumed (reset to -1) the first time
	 * both the playlist and the service are available.
	 */
	private int autoPlayIndex = -1; // Used if started by notification

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// serviceRef.get() can yield null, which is why each later step checks audioService
			// again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			logSeekBar();
			// If the service is already paused on this same list, the current time starts blinking
			// straight away, as it would after a Paused broadcast.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// When the service already holds this same list, the activity switches to the
					// service's instance, so both sides share one object and one current index.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						// logCacheState always returns false, so auto-resume is turned off here.
						// The call also starts a cache scan as a side effect.
						audioService.setAutoResume(logCacheState());
						logCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no list yet, so it receives ours; this lets the play button
					// and the seek bar work before any track is chosen.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(logCacheState());
				}
				logCacheState();
				// The autoplay index only starts playback when the service is stopped, or paused
				// on another list, so a track already playing here is not restarted. For example,
				// autoPlayIndex 3 with the service paused on a different list plays track 3. The
				// index is reset to -1 in every case, so a later reconnect does not trigger it
				// again.
				if (autoPlayIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					startPlayPending = false;
				} else if (startPlayPending) {
					// startPlayPending is only honoured when there is no autoplay index, and
					// unlike the autoplay case it plays without checking the service state.
					playTrack(0);
					startPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Picks the shared cache file and merges this screen's own cache file into it before
			// the first scan, so the scan sees the merged entries.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.loadForMerge("Audio34187_cache.dat");
			logCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// playlistNotifier is dropped together with the binding; cacheService keeps its
			// reference.
			cacheServiceBound = false;
			playlistNotifier = null;
			logCacheState();
		}
	};

	// Toggles the current time text on and off while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Called by timeBlinker on each tick. blinkVisible starts false, so the first tick
			// hides the time, the second shows it, and so on. stopTimeBlink makes the text visible
			// again so it cannot stay hidden.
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

	// Updates the seek bar once a second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service reports it is playing, so
			// the chain ends by itself on pause or stop. refreshPlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position yet, and the time label
					// shows 0:00 for it.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio34187.this.seekBarUpdater, 1000L);
					}
					return;
				}
				logSeekBar();
			}
		}
	};

	/**
	 * The body is empty and does not call through to the superclass.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected final boolean isHelperEnabled() {
		// The helper is queried with the fixed key "none".
		return andromoHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio34187_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final boolean isRootActivity() {
		// Returning false marks this screen as a non-root activity for the base class.
		return false;
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first; setContentLayout supplies audio_main, so the stub and
		// recycler below can be found.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio34187_activity_title);

		// The control bar must be inflated before the button lookups below, because those views
		// exist only after inflation. setInflatedId(NO_ID) lets the inflated root keep the id from
		// its own layout, which applyColors then finds under music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons may have been found already by setPlayPauseVisible; the null checks keep the
		// existing references in that case.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

        // Becomes true when a track info dialog was showing or a fetch was pending before
        // recreation. In that case the playlist is loaded with a max age of 0 instead of one day.
        boolean hasTrackInfoItem = false;

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// These keys must match the ones written in onSaveInstanceState, including the literal
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasTrackInfoItem = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				hasTrackInfoItem = true;
			}
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
			// Puts the last title text back on screen at once, before the service reconnects and
			// possibly sends a newer one.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the intent asks for no autoplay.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlayPending = false;

        // There are three paths. If the manager is idle and the list is expandable, a load is
        // requested and the result comes later as a broadcast. If it is idle and the list is
        // fixed, the list is built here from the resource arrays. If the manager is busy, this
        // screen waits for its broadcast and shows the spinner while it is expanding.
        if (!Audio34187_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34187_track_types, R.array.Audio34187_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
                long maxAge = 86400000L; // One day
                if (!showingTrackInfo && !hasTrackInfoItem) {
                    loadPlaylist(maxAge);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // The four resource arrays are read as parallel lists: files, titles, descriptions
                // and types. The id is set to the class name, the same id that expandPlaylist
                // gives its list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio34187/playlist_254216_214224_34187";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio34187_track_files,
                        R.array.Audio34187_track_titles, R.array.Audio34187_track_descriptions,
                        R.array.Audio34187_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags already came from the bundle; they are only computed
            // again for a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio34187_track_types,
                        R.array.Audio34187_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean isExpanding = Audio34187_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showProgress();
            }
        }

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Fill the layout containing the AdView
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * controlsColor -1 means "use the toolbar theme's text color"; any other value is used as the
     * active color directly. Because -1 is also the int value of opaque white 0xFFFFFFFF, opaque
     * white passed here is read as "use the theme". When there is no toolbar theme, activeColor
     * keeps its earlier value.
     */
    private void applyThemeColors(int controlsColor) {
        if (controlsColor == -1) {
            // Default is the toolbar theme's text color.
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = controlsColor;
        }

        // The inactive color is derived from the active one. Without a toolbar theme both colors
        // end up equal.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // The active color is applied to the play/pause/prev/next buttons,
        // the current/total time and the track title
        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The inactive color is applied to the shuffle and repeat indicators.
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int controlsColor, int playingColor) {

        // controlsColor -1 leaves the control bar background as it is, while playingColor is
        // always passed on, with -1 meaning the theme color.
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(playingColor);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	protected void onStart() {
		// Runs on every start, including after onStop. It binds again what onStop unbound and
		// refreshes the control bar.
		super.onStart();
		playbackType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to -- and start -- the audio service that handles playback
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
					null, this, AudioService.class);
			// PLAYER_TYPE 0 is also what the play button and the play-from-cache intent send.
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		// The cache service is started as well as bound. A started service keeps running after
		// onStop unbinds it, until it stops itself.
		startService(cacheIntent);
		bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

		// Register for broadcasts published by the audio service
		if (audioServiceReceiver == null) {
			// Registered only when no receiver exists. onStop sets the field back to null, so each
			// start cycle registers exactly one receiver.
			IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		// Register for ringtone service broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		// Register for playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the connection callback runs, audioService may be null or left over from an
		// earlier connection. The control bar then shows the no-track state, or reflects that
		// earlier object.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		// Only an expandable playlist is checked again when the user comes back to the screen.
		super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Since playlist is dynamic, check whether there is a new playlist
            PlaylistStatus status = Audio34187_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expansion and returns, so no load is requested. SAVED loads
            // the saved file if it is at most one day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // One day
                loadPlaylist(maxAge);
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
		// Saves the scroll position and the playback state every time the screen loses focus, so
		// refreshPlaylistView can scroll back to the same row later.
		super.onPause();
		savePlaybackState();
        retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onStop() {
		// Saves an expandable list unless the manager is already saving or expanding, then
		// releases everything onStart acquired.
		super.onStop();
		if (playlistExpandable && !Audio34187_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The audio service is unbound only when a bind was made, by onStart or by playTrack. The
		// cache service is bound on every onStart, so it is always unbound here.
		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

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

		// Dropping these references makes the lazy setters look the views up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;

		// Also clears a deferred spinner request, so a new start does not show a stale spinner.
		hideProgress();
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled before destruction, so it cannot post results into a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		// The blinker is stopped before super.onDestroy so no further ticks reach currentTimeView.
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Every key written here is read back in onCreate. The scroll offset is written only while
		// the info dialog shows; otherwise onCreate reads the default 0.
		super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml); // May be null
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
     * Starts the manager's EXPAND action. An empty list built with the current modes is placed in
     * the static loaded-playlist slot first, and the resource ids tell the service which arrays to
     * expand. The result arrives as a PLAYLIST_EXPANDED broadcast, and with SAVE_AFTER_EXPANDING
     * set the service also writes the list to the file.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio34187_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio34187/playlist_254216_214224_34187";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio34187_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34187_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34187_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34187_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34187_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34187_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgress();
    }

	/**
	 * Creates the adapter once and afterwards only swaps its list. It then scrolls to the row
	 * saved by savePlaybackState and carries out any pending autoplay.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34187));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is private to this activity class, and its "listIndex" key is the one
		// savePlaybackState writes.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean audioServiceUsesThisList = playlist.isSameAs(audioService.getPlaylist());
                // Playback only starts when the service is stopped, or paused on another list, so
                // it does not take over a track already playing from this list.
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceUsesThisList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (startPlayPending) {
                boolean audioServiceUsesThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceUsesThisList)) {
                    playTrack(0);
                }

            } else {
                // Nothing was pending, so startPlayPending is left as it is.
                return;
            }
            startPlayPending = false;
        }
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions are ignored, for example RecyclerView.NO_POSITION (-1) from a row
		// that is being removed.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audio34187_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio34187");
	}

	/**
	 * Marks the index as current, then hands the whole list to the service and asks it to play
	 * that index from position 0 without auto-resume. Nothing happens when the adapter has no item
	 * at the index or when no service object exists yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
			startService(intent);
			// With trackTitleView null, refreshPlaybackUi sets the title from the service's
			// now-playing text instead of keeping the old title.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent, and
			// onServiceConnected refreshes the control bar later.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file holding the repeat and shuffle modes. It is separate from the
	 * activity's own getPreferences file, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The mode is applied to the service and to the local list, the icon is updated, and the mode
	 * is written with commit, which writes synchronously. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The local list is shuffled first. The service's list is shuffled only if hasSameOrder
	 * reports that its order differs from the local list, so a list already in the local order
	 * keeps that order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !serviceList.hasSameOrder(playlist))) {
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Reads the stored mode name, "OFF" by default; for example a stored "ONE_TRACK" yields
	 * ONE_TRACK. valueOf throws IllegalArgumentException for a name that is not a RepeatMode. The
	 * playlist and service fallbacks are reached only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode mode = settings != null ? Playlist.RepeatMode.valueOf(
			settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			// Use the playlist's mode, then the service's mode, then the default mode
			mode = playlist != null ? playlist.repeatMode :
				(audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with the key "PLAYLIST_MODE" and the default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode mode = settings != null ? Playlist.ShuffleMode.valueOf(
			settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			// Use the playlist's mode, then the service's mode, then the default mode
			mode = playlist != null ? playlist.shuffleMode :
				(audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the list's playback
	 * state and current index, into the activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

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
		// The share item is forced into the action bar. The refresh item is kept only when
		// needRefreshAction is set, and a spinner request deferred by showProgress is applied now
		// that refreshItem exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// Decide whether Refresh action should appear in the action bar
		if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgress();
			}
		} else {
            refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the items for the current shuffle and repeat modes
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// Runs before each display of the menu, so the checked radio items always follow the modes
		// stored in preferences.
		SubMenu shuffleMenu = shuffleItem != null ? shuffleItem.getSubMenu() : null;
		if (shuffleMenu != null) {
			MenuItem itemToActivate = shuffleMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (itemToActivate != null) {
				itemToActivate.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu = repeatItem != null ? repeatItem.getSubMenu() : null;
		if (repeatMenu != null) {
			MenuItem itemToActivate;
			// Any unexpected mode falls through to the OFF item.
			switch (getRepeatMode()) {
				default:
				case OFF:
					itemToActivate = repeatMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					itemToActivate = repeatMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					itemToActivate = repeatMenu.findItem(R.id.repeat_mode_all);
					break;
			}

			if (itemToActivate != null) {
				itemToActivate.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items leave menuItemHandled false, so the superclass also receives them
		// after the mode has changed.
		boolean menuItemHandled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item always shows the "no current track" toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				menuItemHandled = true;

				break;
			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio34187_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio34187");
				Analytics.trackEvent("Audio", "Refresh", null);
				menuItemHandled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					menuItemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					menuItemHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					menuItemHandled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				menuItemHandled = true;
				break;

            // The share text is built in order of preference: the service's now-playing text plus
            // the URI of a remote track, then the local current item, then a label for
            // selectedIndex.
            case R.id.share:
            {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String filename = audioService.getNowPlayingText();
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(getString(R.string.no_track))) {
                        // The placeholder text shown when nothing plays is not shared.
                        listeningTo = getString(R.string.listening_to, filename);
                    }
                    // Describe what is playing
                    AudioItem trackToShare = audioService.getCurrentItem();
                    if (trackToShare != null && trackToShare.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += trackToShare.uri;
                    }
                } else {
                    if  (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Used when the service has no track; a current index of -1 means no local
                        // item is chosen either.
                        listeningTo = getListeningToText(playlist.getCurrentItem());
                    }
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);

                menuItemHandled = true;
            }
            break;
            default:
                break;
        }
		return menuItemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both objects exist and the service holds this same list. Most control actions
	 * use it to decide between commanding the service and changing only the local list.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	//----------------------- Context Menu -------------------------

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The item id of every menu item is the track index, and the group id selects the action:
		// 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected also handles
		// groups 11 to 19, which this method does not add itself.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item also requires a phone radio, because isVoiceCapable is false on
			// devices without one.
			if (ringtoneEnabled && isVoiceCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			PlaylistAdapter.addCacheMenuItems(menu, index, track, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(index));

			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index. An id of -1 goes straight to the superclass.
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:// Ringtone
					if (ringtoneEnabled) {
						// On API 23 and higher, changing system sounds needs the WRITE_SETTINGS
						// grant first; requestWriteSettingsPermission sends the user to the
						// settings screen and comes back through onActivityResult.
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2: // Notification Sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3: // Alarm Sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4: // Share
					if (shareEnabled) {
						// shareIntent stays null when the track or the playlist is missing, and
						// only a toast is shown then.
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(index);
							if (track != null) {
								String listeningTo = getListeningToText(track);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// This only stores the track and shows the progress dialog; onPrepareDialog then
				// starts the actual fetch.
				case 6: // Show track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.type.isLiveStream();
							trackInfoItem = track;
							showDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					}
					break;
				// Downloads the track, then plays it. The PLAY intent is wrapped in a
				// PendingIntent that the cache service fires after the download. It carries the
				// playlist id, a PendingIntent to reload the playlist file, and the title, so the
				// service can play even after this screen is gone.
				case 11: // Play from Cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(). The system reuses a PendingIntent that matches
							// on intent and request code, and with FLAG_IMMUTABLE alone the old
							// extras would be kept.
							int autoplay = RequestCodes.next();
							Playlist list = playlist;
							String title = track.title;
							final Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
							if (list != null) {
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", list.id);
							}
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
									Audio34187_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
							}
							final Intent loadIntent = Audio34187_PlaylistManager.createLoadIntent(this,
                                    "Audio34187_playlist.json");
							playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
							final PendingIntent pendingIntent = PendingIntent.getService(this, autoplay,
									playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(track.uri, false, true, pendingIntent);
								} else {
									final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
									intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getString(R.string.Audio34187_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio34187");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// A plain download without autoplay. Live streams and tracks that cannot be
				// downloaded are skipped without a message.
				case 12: // Download
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(track.uri, false);
							} else {
								final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
								intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13: // Stop Download
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14: // Play - Streaming
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio34187_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34187");
                    break;

                case 15: // Play - Remote
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio34187_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34187");
                    break;

                // Pause and stop apply only when the chosen row is the current track of the list
                // the service is playing; otherwise the item does nothing.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean isServiceList = playlist.isSameAs(audioService.getPlaylist());
                        if (isServiceList && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop playback
                    if (audioService != null && playlist != null) {
                        boolean isServiceList = playlist.isSameAs(audioService.getPlaylist());
                        if (isServiceList && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the track being played, the service seeks to 0 and the stored cache progress
                // is cleared. For any other track, only the stored progress is cleared, which
                // needs a bound cache service. The rows are redrawn only when something was reset.
                case 18: // Rewind to start
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        boolean isServiceList = playlist.isSameAs(audioService.getPlaylist());
                        if (isServiceList && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            positionReset = true;
                        }

                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes through the bound service if there is one, otherwise through a DELETE
                // intent.
                case 19: // Delete from Cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                                startService(intent);

                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Asks for WRITE_EXTERNAL_STORAGE, using the group id as the request code so that
	 * onRequestPermissionsResult can map the answer back to the sound type. If the permission is
	 * granted already, the sound is set at once. The pending ids stay set while a dialog or system
	 * prompt is open.
	 */
	private void setSoundWithPermission(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first, and only its OK button makes
			// the system request; cancel and the negative button clear the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGroupId = -1;
								pendingItemId = -1;

								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission for external storage write access
								ActivityCompat.requestPermissions(Audio34187.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
								break;
							default:
								pendingGroupId = -1;
								pendingItemId = -1;

								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, onClickListener, onCancelListener);

				return;
			}

			// Request permission for external storage write access
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
		} else {
			// Permission is already available.
			switch (groupId) {
				// Groups 1, 2 and 3 map to the ringtone, notification and alarm types; any other
				// group sets nothing.
				case 1: // Ringtone
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Notification Sound
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Alarm Sound
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingGroupId = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * One listener serves both buttons, so the listener must tell them apart through the "which"
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the group ids used in setSoundWithPermission. The track comes
		// from pendingItemId, and an empty result array counts as denied.
		switch (requestCode) {
			case 1:
				// Request for "Set as Ringtone" permissions
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				// Request for "Set as Notification Sound" permissions
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				// Request for "Set as Alarm Sound" permissions
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset pending audio request
		pendingGroupId = -1;
		// Cleared after every result, granted or not, so a later answer cannot act on an old
		// request.
		pendingItemId = -1;
	}

	/**
	 * Determines whether the app has permission to modify sound settings.
	 * @return whether the current app can write to <code>Settings.System</code>
	 */
	private boolean canWriteSettings() {
		// Below API 23 there is no runtime WRITE_SETTINGS check, so the method returns true.
		int api = Build.VERSION.SDK_INT;
		return api < 23 || Settings.System.canWrite(this);
	}

	/**
	 * Stores the pending request, then asks for confirmation before opening the system screen. The
	 * result comes back through onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int groupId, int itemId) {
		pendingGroupId = groupId;
		pendingItemId = itemId;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						// User declined the modify system settings permission.
						pendingGroupId = -1;
						pendingItemId = -1;

						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Launch settings screen to update permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen opens for the package named in this URI, so it must
						// match the app's package name.
						intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingGroupId = -1;
						pendingItemId = -1;

						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

    /**
     * Runs when a fetch finishes. The task and item fields are cleared at once, and the dialog
     * work is posted to the main thread handler: the progress dialog is removed, the text is
     * filled, the scroll is reset to 0 and the info dialog is shown. An analytics event records
     * whether the track's URI differed from lastBadHtml.
     */
    void showTrackInfo(AudioItem track, ShoutcastMetadata metadata) {

        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem item = track;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (hasNewTrackHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. That value is kept across
     * recreation through the "LastBad7Html" key.
     */
    private boolean hasNewTrackHtml(String from) {
        return from != null && !from.equals(lastBadHtml);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each id only once and then reuses the instance; removeDialog drops it
		// so the next showDialog builds it anew. Both ways of closing the info dialog clear
		// showingTrackInfo.
		Dialog result;
		switch (id) {
			default:
				result = super.onCreateDialog(id);
				break;
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
				break;
			case DIALOG_PROGRESS_TRACK_INFO: {
				final ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner stops the running fetch and drops its item, so a
						// late result cannot reopen the info dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS_TRACK_INFO);
						}
					}
				});
				break; }
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// onPrepareDialog runs on every showDialog. For the info dialog it fills the rows from the
		// trackInfo fields; for the progress dialog it is where the fetch begins.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// A null or empty title shows the "no title" text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional row shows or hides its heading, divider and text together.
				// applyTrackInfo always sets the artist, album and year to "", so those three rows
				// are hidden unless a restored bundle held values for them.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistDivider != null) {
						artistDivider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumDivider != null) {
						albumDivider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearDivider != null) {
						yearDivider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastDivider != null) {
						shoutcastDivider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted because the new text is not laid out yet; scrolling
						// right away would be limited to the old content height.
						if (scrollView != null) {
							// Restore the saved scroll position once the layout is done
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
					if (descriptionDivider != null) {
						descriptionDivider.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_PROGRESS_TRACK_INFO) {
			// Get track information
			final AudioItem track = trackInfoItem;
			if (track != null) {
				// Live streams are fetched through MetadataFetchTask. A URI equal to lastBadHtml,
				// or a null URI, skips the fetch and shows empty metadata at once.
				if (track.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the fetch and is shown
                    // with empty metadata. A null URI also skips it.
                    boolean updateHtml = hasNewTrackHtml(track.uri);
                    if (updateHtml) {
                        trackInfoItem = track;

                        TrackInfoLoader.ResultListener metadataListener = new Audio34187TrackDownloadListener(this, track);

                        // Fetch the stream's metadata
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastMetadata.empty());
                    return;
                }
				// Files and remote tracks share one callback. An asset is opened through its file
				// descriptor, and anything else is read from its URI by RemoteInfoTask.
				trackInfoItem = track;
                MetadataCallback pathInfoListener = new Audio34187TrackInfoCallback(this, track);
                if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(pathInfoListener);
					trackInfoTask = assetTask;

					// An asset path gets the playlist folder in front: folder "audio" and URI
					// "a.mp3" give "audio/a.mp3". openFd throws IOException when the asset is
					// missing or cannot be opened as a descriptor, for example when it is stored
					// compressed.
					try {
                        // The path is relative to the assets folder
                        String path = track.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{assetFd});
					} catch (IOException e) {
						e.printStackTrace();
						// On failure both fields are cleared, and the error task is posted to the
						// handler so it runs after this dialog callback returns.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio34187TrackInfoErrorTask(this, track));
						}
					}
					return;
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(pathInfoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{track.uri});
			} else {
				// No track was stored, so a failure task is posted instead of a fetch.
				if (handler != null) {
					handler.post(new Audio34187TrackInfoFailedTask(this));
				}

				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission uses. On return the pending
		// request is tried again through setSoundWithPermission, which still asks for the storage
		// permission if needed.
		if (requestCode == 50) {
			// When user is returned from system settings screen,
			// check whether permission to write settings has been granted.

			if (canWriteSettings()) {
				if (pendingGroupId != -1 && pendingItemId != -1) {
					setSoundWithPermission(pendingGroupId, pendingItemId);
				}
			} else {
				// Reset pending audio request
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isVoiceCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as voice capable; only PHONE_TYPE_NONE counts as no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone radio for ringtones. Each failed check shows its own toast. On success
	 * SetRingtoneService does the work, and its outcome comes back as a SetRingtoneService
	 * broadcast.
	 */
	private void setAsSound(int index, int type) {
		final String storageState = Environment.getExternalStorageState();
		boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);

		if (isStorageAvailable) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (track != null) {
					if (!track.type.isLiveStream()) {
						if (isVoiceCapable() || type != RingtoneManager.TYPE_RINGTONE) {
							// Call SetRingtoneService to set the track as the ringtone,
							// notification tone or alarm sound.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, and adds the URI for a remote
	 * track. For example, title "Song", album "A", artist "B" and no year give "Song (A, B)".
	 * Without a title, the URI alone is used, or "" when it is null or empty. The result is always
	 * wrapped in the listening_to format.
	 */
	private String getListeningToText(AudioItem track) {
		String filename = "";
		if (track != null) {
			filename = track.title;
			if (filename != null && filename.length() > 0) {
				final String album = track.album;
				final String artist = track.artist;
				final String year = track.year;
				final boolean isAlbum = album != null && album.length() > 0;
				final boolean isArtist =  artist != null && artist.length() > 0;
				final boolean isYear =  year != null && year.length() > 0;
				if (isAlbum || isArtist || isYear) {
					filename += " (";
					if (isAlbum) {
						filename += album;

						if (isArtist) {
							filename += ", " + artist;
						}
						if (isYear) {
							filename += ", " + year;
						}
					} else if (isArtist) {
						filename += artist;

						if (isYear) {
							filename += ", " + year;
						}
					} else if (isYear) {
						filename += year;
					}

					filename += ")";
				}

				if (track.isRemote()) {
					if (filename.length() > 0) {
						filename += " ";
					}

					filename += track.uri;
				}
			} else {
				filename = track.uri;
				if (filename == null || filename.length() <= 0) {
					filename = "";
				}
			}
		}

		return getString(R.string.listening_to, filename);
	}

	@Override
	public void onClick(View view) {
		// Play sends the list's current index, or 0 when there is no list. Prev and next command
		// the service when it plays this list; otherwise they only move the local cursor and
		// redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
		// again.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The list is handed to the service before the play intent, so the TRACK_INDEX
					// extra refers to this list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio34187_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio34187");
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
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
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
	}

	/**
	 * If the refresh item does not exist yet, the request is recorded and onCreateOptionsMenu
	 * shows the spinner once the item is created.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	/**
	 * Clears the deferred request too, so a menu created later does not start a spinner that was
	 * no longer wanted.
	 */
	private void hideProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again each time, since onStop clears it. When the service plays this
	 * list, it sets the range, the times, the title and the play/pause state and starts the
	 * once-a-second updater. Otherwise it resets the whole bar to the no-track state and redraws
	 * the rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text is used only when no title view is known yet or the
					// placeholder is showing, so a newer title from a NOW_PLAYING broadcast is
					// kept.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every refresh. Only user drags seek, and only when the
				// service still plays this list; the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				setPlayPauseVisible(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge milliseconds. The
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.action.LOAD",
				null, this, Audio34187_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio34187_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The intent carries only the file name; the list itself goes through the static
	 * loaded-playlist slot, which must be filled before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.action.SAVE",
				null, this, Audio34187_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
				"Audio34187_playlist.json");
		Audio34187_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service holds this list.
	 */
	private void setPlayPauseVisible(boolean playing) {
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable is set and only applies the active tint; the other modes
	 * reset the drawable and apply the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable. For ALL_TRACKS the second setColorFilter call
	 * replaces the first, so activeColor is the tint that shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String message) {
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

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState saves the title
	 * text anyway.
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

	/**
	 * Does nothing until the time view has been looked up; otherwise it leaves the text visible,
	 * so a stopped blink never leaves it hidden.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A cached file counts only while the cache service is bound and the path exists on storage.
	 */
	private boolean hasCachedFile(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	private void applyTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
		// The metadata is compared by reference with ShoutcastMetadata.empty(), so only that exact
		// instance takes the plain branch. With metadata, title "X" and song title "Y" become "X",
		// a blank line, then "Y". The second field gets five lines: status, current and unique
		// listeners, peak, max and bitrate.
		if (metadata != null && metadata != ShoutcastMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so onPrepareDialog hides those rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		// Only the progress and the label are reset; the range and the total time stay as they
		// were.
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	// Moves the current position of the given list to the track the service is playing
	private void syncPlaylist(Playlist list) {
		// If the service's list neither matches the playlist field nor is the same as list, the
		// method returns without handing the list to the service. Otherwise list takes the
		// service's current track: first by the item itself, then by URI. Example: the service
		// plays an item at index 5, and list has it at 2; list's current index becomes 2. An index
		// of -1 leaves list's index unchanged.
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(list)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = list.indexOf(current);
							if (index == -1) {
								index = list.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				// The playback state is copied whenever the service has a list, even when no index
				// work was needed.
				list.playbackState = audioService.getState();
			}
			audioService.setPlaylist(list);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private static boolean logRefresh() {
		return true;
	}

	private static boolean logSeekBar() {
		return false;
	}

	private static boolean logNowPlaying() {
		return true;
	}

	private boolean logCacheState() {
		// Starts a scan of the playlist's cache entries, in place of one still running, once the
		// cache service is bound; the result stays false.
		if (cacheService != null) {
			// An AsyncTask can run only once, so a new task is created each time, and the old one
			// is cancelled so only the newest scan reports back.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new TrackInfoLoadTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
		return false;
	}

	/**
	 * Every broadcast it receives reruns the cache scan; the intent's contents are not read.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			logCacheState();
		}
	}

	/**
	 * Outcomes of the playlist manager service arrive here. The loaded or expanded list always
	 * comes through the static Audio34187_PlaylistManager.getLoadedPlaylist(), never through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Each action is handled and then returns, so only one branch runs per broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncAudioService = true;
                // && binds tighter than ||, so the service is synced when it exists and either has
                // no list or holds the same list as the old playlist field. This is decided before
                // the field is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncAudioService = false;
                }

                // Keep the current repeat and shuffle modes for the loaded list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist incomingList = Audio34187_PlaylistManager.getLoadedPlaylist();
				if (incomingList != null) {
					playlist = incomingList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();

					// The loaded list is written back right away, which also places it in the
					// static slot again.
					savePlaylist();

                    if (syncAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					logRefresh();
					refreshPlaybackUi();
					logSeekBar();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    logCacheState();
				}
				return;
			}
			// When the saved list cannot be loaded, a full expansion is started in its place.
			if ("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed. Expand the playlist again instead
                expandPlaylist();
                return;
            }
			// No save is requested here, because expandPlaylist already asked the service to save
			// after expanding. The spinner is hidden even when no list came back.
			if ("com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncAudioService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					syncAudioService = false;
				}

                // Keep the current repeat and shuffle modes for the expanded list
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist incomingList = Audio34187_PlaylistManager.getLoadedPlaylist();
                if (incomingList != null) {
                    playlist = incomingList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    logCacheState();
                }

                hideProgress();
                return;
			}
			// Only the ERROR broadcast reaches the status switch. The STATUS extra must hold a
			// PlaylistStatus name, since valueOf throws for any other string, and only
			// ERROR_EXPANDING changes the screen, by hiding the spinner.
			if (!"com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev3.englishaudiobible.Audio34187.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * This class receives notifications from the audio service that playback state has changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service plays this list, so another screen's playback
         * does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown value.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Pause already shows while the track prepares, and the progress restarts from
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // A real title is blanked when playback stops, while the placeholder stays.
                    case Stopped:
                        resetProgress();

                        setPlayPauseVisible(false);
                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // refreshPlaybackUi sets the range from the new duration and restarts the seek
                    // bar updater, which stopped at the last pause.
                    case Playing:
                        logRefresh();
                        refreshPlaybackUi();

                        setPlayPauseVisible(true);
                        stopTimeBlink();

                        break;
                    // Paused is the only state that starts the blink; each of the other states
                    // stops it.
                    case Paused:
                        setPlayPauseVisible(false);
                        startTimeBlink();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change so the playing state shown in the list
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar follows a SEEK_POSITION that the service reports, defaulting to 0.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                    return;
                }
                logSeekBar();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                logNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the placeholder. A non-empty text that arrives while the
                // service is stopped and a real title shows becomes "", so a stopped player keeps
                // a blank title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is ignored here; only ERROR puts its message in the title line.
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * This class receives notifications from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	// Brings the cache states of the playlist's tracks in line with the files and the service
	final class TrackInfoLoadTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set before execute; doInBackground reads this activity's fields from a worker thread.
		 */
		Audio34187 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			// For each playlist track with a cache entry, the flags are brought in line with the
			// files. Queued downloads are resumed, and a PLAYING or STREAMING mark on a track the
			// service is not playing is reset. The track the service is playing is then marked
			// STREAMING, PLAYING or PAUSED. The loop stops early once the task is cancelled.
			boolean cacheItemsWereUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When caching is disabled, no file counts as present, so cached entries are all
				// marked as not in the cache.
				boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean serviceTracksThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared against
					// each track instead of the service's item.
					AudioItem serviceTrack = serviceTracksThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem playlistTrack = activity.playlist.getItem(i);
                        if (playlistTrack != null) {
                            String playlistUri = playlistTrack.uri;
                            boolean isServiceTrack = playlistTrack.isSameAs(serviceTrack);

                            // If file is in cache list
                            if (activity.cacheService.hasEntry(playlistUri)) {
	                            CacheItem cacheItem = activity.cacheService.getItem(playlistUri);
	                            // An entry flagged cached whose file is gone is flagged not
	                            // cached. A DOWNLOADED entry that is not flagged is flagged cached
	                            // if its file exists, and reset to NONE if not.
	                            if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
		                            if (!fileExists) {
                                        activity.cacheService.setInCache(playlistUri, false);
                                        cacheItemsWereUpdated = true;
		                            }
	                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setInCache(playlistUri, true);
                                    } else {
                                        activity.cacheService.setState(playlistUri, CacheItem.CacheState.NONE);
	                                }
                                    cacheItemsWereUpdated = true;
                                }

                                // Resume queued downloads when downloads are enabled
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads resume only while auto-download is on, and only
                                // for downloadable tracks that are not live streams.
                                if (downloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
									if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream()) {
										activity.cacheService.download(playlistTrack.uri, false);
									}
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING)
                                        && (!serviceTracksThisList || !isServiceTrack)) {
                                    // No longer played by the service, so reset it.
                                    activity.cacheService.setState(playlistUri, CacheItem.CacheState.STOPPED);
                                    cacheItemsWereUpdated = true;
                                }
                            }

                            // The service's own track is marked by what the service reports. A
                            // service that is neither playing nor paused leaves the track's state
                            // alone.
                            if (serviceTracksThisList && isServiceTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
	                                    activity.cacheService.setState(playlistUri, CacheItem.CacheState.STREAMING);
                                    } else {
	                                    activity.cacheService.setState(playlistUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(playlistUri, CacheItem.CacheState.PAUSED);
                                }
                                cacheItemsWereUpdated = true;
                            }
                        }
					}
				} else {
                    // The audio service is not bound, so only check the cached files.
                    int len = activity.playlist.size();
					// Without a bound audio service, the loop only checks whether the cached files
					// exist; playing states are left untouched.
					for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem playlistTrack = activity.playlist.getItem(i);
                        if (playlistTrack != null) {
                            String playlistUri = playlistTrack.uri;

                            // If file is in cache list
                            if (activity.cacheService.hasEntry(playlistUri)) {
	                            CacheItem cacheItem = activity.cacheService.getItem(playlistUri);
	                            if (cacheItem.cached) {
                                    boolean fileExists = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setInCache(playlistUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = storageAvailable && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setInCache(playlistUri, true);
                                    } else {
                                        activity.cacheService.setState(playlistUri, CacheItem.CacheState.NONE);
	                                }
                                }
                                cacheItemsWereUpdated = true;
                            }
                        }
                    }
                }
			}

			return new Boolean(cacheItemsWereUpdated);
		}

		@Override
		protected void onPostExecute(Boolean cacheItemsWereUpdated) {
			// Rows are redrawn only for a finished scan that changed something and while the view
			// still exists.
			if (!isCancelled() && cacheItemsWereUpdated &&
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
