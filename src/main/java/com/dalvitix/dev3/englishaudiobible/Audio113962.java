/*
 * Shows one playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls and a per-track context menu for track info, sounds, sharing and offline
 * caching. In onStart it binds AudioService for playback and AudioCacheService for downloads, and
 * onStop unbinds both. Playback changes come back as local broadcasts that AudioServiceReceiver
 * turns into seek bar, time and title updates. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved through Audio113962_PlaylistManager,
 * whose broadcasts swap the result into both the activity and the service. CacheSyncTask then
 * reconciles the cache entries with the files on disk and with what the service is playing.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own click listener for the music controls, and as the track-click and
 * track-menu listener that refreshAdapter passes to PlaylistAdapter, so all list and control
 * events come back to the methods below.
 */
public class Audio113962 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
    ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

	private static boolean          firstLaunch = true;
	/**
	 * Static, so every instance of this activity asks the same helper; isHelperEnabled queries it
	 * with the key "none".
	 */
	private static ActivityHelper   helper = new ActivityHelper();
    /**
     * Request codes 1 to 3 serve both ActivityCompat.requestPermissions and the switches in
     * requestStoragePermission and onRequestPermissionsResult, so each one picks the
     * RingtoneManager type that setAsSound receives.
     */
    private static final int        REQUEST_STORAGE_SAVE_RINGTONE = 1;
    private static final int        REQUEST_STORAGE_SAVE_NOTIFICATION = 2;
    private static final int        REQUEST_STORAGE_SAVE_ALARM = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen and matched in
     * onActivityResult; it must stay distinct from the storage request codes.
     */
    private static final int        REQUEST_WRITE_SETTINGS = 50;

    // Context menu group ids.
    private static final int        ADD_RINGTONE_GROUP = 1;
    private static final int        ADD_NOTIFICATION_GROUP = 2;
    private static final int        ADD_ALARM_GROUP = 3;
    private static final int        SHARE_GROUP = 4;
    private static final int        ADD_TRACK_INFO_GROUP = 6;
    /**
     * Every context-menu entry is added with the track index as its item id, so
     * onContextItemSelected dispatches on the group id and reads the row from getItemId.
     */
    private static final int        EXTRAS_CACHE_AND_PLAY_GROUP = 11;
    private static final int        EXTRAS_CACHE_GROUP = 12;
    private static final int        REMOVE_FROM_CACHE_GROUP = 13;
    private static final int        PLAY_TRACK_GROUP = 14;
    private static final int        PLAY_GROUP = 15;
    private static final int        PAUSE_GROUP = 16;
    private static final int        STOP_GROUP = 17;
    private static final int        RESET_GROUP = 18;
    private static final int        REMOVE_OFFLINE_FILES_GROUP = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They
     * share values with the menu groups but live in a separate id space.
     */
    private static final int        DIALOG_TRACK_INFO = 2;
    private static final int        DIALOG_PROGRESS_TRACK_INFO = 3;

    /**
     * -1 in both fields means no sound request is waiting. The request methods set them, and they
     * are kept across the round trip to the permission prompt or the settings screen so the right
     * track and sound type can be used when the answer arrives.
     */
    private int                     pendingRequestCode = -1;
    private int                     pendingTrackIndex = -1;
    private PlayerType              playerType = PlayerType.STREAM;
    /**
     * Last background colour applied to the music controls; applyColors only changes it when the
     * value passed in is not -1.
     */
    private int                     musicControlsColor;
    private int                     lastRotation = -1;

    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists, so it can be
     * saved in the bundle and compared with R.string.no_track to decide whether a title may be
     * overwritten.
     */
    private String                  statusText;

	private Toast 					toast = null;
	private LocalBroadcastManager   broadcastManager;

    /**
     * Both colours start at this constant and keep it when no toolbar theme resolves.
     * applyThemeColor replaces them; themeColorInactive tints the shuffle and repeat icons while
     * those modes are off.
     */
    private int                     themeColor = -536870913;
    private int                     themeColorInactive = -536870913;

	/**
	 * serviceBinding is set before bindService so a second onStart does not bind again while a
	 * connection is pending. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean                 serviceBound = false;
	private boolean                 serviceBinding = false;

	/**
	 * Ringtone, notification and alarm entries are left out of the context menu while these are
	 * false; sharing is on. The same flags are checked again when an entry is selected.
	 */
	private boolean 				ringtoneEnabled   = false;
	private boolean 				notificationEnabled = false;
	private boolean 				alarmEnabled      = false;
	private boolean 				shareEnabled      = true;

    /**
     * Decides whether the options menu keeps the share action (shown as an action icon) or removes
     * it.
     */
    private boolean					shareOptionEnabled = true;
    /**
     * When true the refresh action stays in the options menu so an expandable playlist can be
     * refreshed by hand. It is saved and restored with the instance state.
     */
    private boolean                 needRefresh;

	/**
	 * This activity's interface to the audio service.
	 */
    private AudioService			audioService;
    /**
     * Registered in onStart only when null and set back to null after unregistering in onStop, so
     * null means not registered.
     */
    private AudioServiceReceiver    audioServiceReceiver;

    /**
     * The service's service connection.
     */
	private ServiceConnection 		playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service in serviceRef; the audioService null
			// checks that follow cover get() returning null.
			audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();

			serviceBound = true;

			// The controls are refreshed before the playlist is reconciled, so seek bar, times and
			// title reflect the service at once. A paused session on this playlist also starts the
			// blinking time display.
			refreshPlayerState();
			if (audioService != null && isCurrentPlaylistPlaying() &&
				audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {

				// If the service already holds a non-empty list that isSameAs ours, the activity
				// adopts the service's instance so both work on one current index and state. If
				// the service's list is empty, it receives ours. A different non-empty list is
				// left alone.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;

                        // The same pair of resets, startPosition 0 and auto-resume off, comes
                        // before every playlist hand-over and play request in this class.
                        audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A track requested through the AutoPlayTrack extra plays only if the service is
				// stopped, or paused on a different playlist, so a session already under way is
				// not interrupted. The request is cleared either way so a later reconnect does not
				// replay it.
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

			// The icons come from the stored preferences, not from the service, so they match the
			// menu checks in onPrepareOptionsMenu.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
    /**
     * Set when the cache service connects and cleared on disconnect and in onStop.
     */
    private boolean					cacheBound;

    /**
	 * This activity's interface to the audio cache service.
     */
	private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The audio cache service's service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is selected before the per-activity cache file is merged into it, and
            // the sync task starts last because startPlaylistCacheTask does nothing until
            // audioCacheService is set.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113962_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader is dropped with the connection so no later lookup uses it without a bound
            // cache service.
            trackInfoLoader = null;
        }
    };

    @Override
    protected final boolean isHelperEnabled()
	{
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		// The list of activity class names comes from a resource array and is not fixed in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio113962_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The local broadcast manager is kept for registering and unregistering the three
        // receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113962_activity_title);

		// The music controls sit in a ViewStub that is inflated with R.layout.music_controls.
		// NO_ID as the inflated id lets the inflated view keep its own id, which applyColors later
		// looks up as R.id.music_controls.
		View musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			ViewStub stub = (ViewStub)musicControls;
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because setPlayPauseVisible switches
		// them often; the other buttons only need their listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

        // The recycler view is used without a null check here and in many handlers, so the layout
        // must provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean initialDownload = false;

        // The keys read here match those written in onSaveInstanceState. A saved pendingItem means
        // a track-info lookup was running, so initialDownload makes the playlist load below pass a
        // max age of 0 instead of one day.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				initialDownload = true;
			}

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so it survives recreation before the service
            // reconnects and refreshPlayerState runs.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");

            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was asked for. A value of 0 or more is played once the service is
            // connected and the playlist is in place.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
        }

		autoPlayPending = false;

        // While the playlist manager is idle, the activity decides how to get its playlist. An
        // expandable playlist is loaded from the saved JSON (the answer comes back as a
        // broadcast); any other playlist is built here from the track resource arrays. While the
        // manager is busy, only a fresh start works out expandability, and a running expansion
        // shows the refresh progress.
        if (!Audio113962_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio113962_track_types, R.array.Audio113962_track_files);

			if (playlistExpandable) {
				needRefresh = true;

				// Example: after a rotation with the track-info dialog open, showingTrackInfo is
				// true, so the load is started with max age 0 instead of DateUtils.DAY_IN_MILLIS.
				loadPlaylist((initialDownload || showingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio113962/playlist_254216_214224_113962";
				// addTracks returns the expander that is used from here on, so the result is
				// assigned back to the variable.
				expander = expander.addTracks(this, R.array.Audio113962_track_files, R.array.Audio113962_track_titles, R.array.Audio113962_track_descriptions,  R.array.Audio113962_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;

				expander.shuffleMode = getShuffleMode();

				expander.repeatMode = getRepeatMode();

				// The class name is the playlist id; the cache-and-play intent later sends it to
				// the service as PLAYLIST_ID.
				expander.id = getClass().getName();

				playlist = expander.build();

				refreshAdapter();
			}
        } else {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio113962_track_types, R.array.Audio113962_track_files);

				needRefresh = playlistExpandable;
			}

			if (Audio113962_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

        // -1 tells applyThemeColor to take the text colour of the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Sets the colours of the control icons and texts. A backgroundColor of -1 means the text
     * colour of the toolbar theme; any other value is used as given. The inactive colour is
     * derived from the chosen colour when the theme resolves, and otherwise equals it. SRC_IN
     * replaces each icon's own colour with the tint, so only the alpha of the drawable is kept.
     */
    private void applyThemeColor(int backgroundColor) {

		if (backgroundColor == -1) {
			final int ATTR_THEME = R.attr.toolbar_theme;
			int themeRes = ThemeUtils.getThemeResId(this, ATTR_THEME);
			if (themeRes != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		} else {
            themeColor = backgroundColor;
		}

        themeColorInactive = themeColor;
        final int ATTR_THEME = R.attr.toolbar_theme;
        int themeRes = ThemeUtils.getThemeResId(this, ATTR_THEME);
        if (themeRes != 0) {
            themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }


        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }


        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to themeColor when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }


        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

	@Override
	protected final void applyColors(int musicControlsColor, int toolbarColor) {

		// -1 leaves the controls' background unchanged; the toolbar colour is always passed on,
		// where -1 again means the theme colour.
		if (musicControlsColor != -1) {
			this.musicControlsColor = musicControlsColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.musicControlsColor);
			}
		}

		applyThemeColor(toolbarColor);
	}

    /**
     * Always yields "audio_event": "Audio" is lower-cased and "_event" is appended.
     */
    private static String       getEventName()                     { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected void onStart() {
        super.onStart();


		// The play mode is read again at each start so a preference change made elsewhere applies
		// when returning.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The service is bound, not started, here; playback is started later by startService
			// calls carrying PLAY, PAUSE and similar actions.
			Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

		}
		// The cache service is started as well as bound, so a download goes on after onStop
		// unbinds it.
		Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		startService(cacheIntent);
		bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // The receivers are created and registered only when their field is null, which onStop
        // guarantees, so each is registered at most once per start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Runs with whatever service reference is still held; onServiceConnected calls it again
		// once the binding completes.
		refreshPlayerState();

    }

    @Override
    protected void onRestart() {
        super.onRestart();


        // On return to the activity, an expandable playlist is brought up to date: a finished
        // expansion is run again, and a saved playlist is reloaded if it is no more than a day
        // old. Other statuses leave the playlist as it is.
        if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio113962_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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


		// The scroll position and current track are stored each time the activity leaves the
		// foreground, so refreshAdapter can scroll back to the same row.
		savePosition();

		retainingConfig = false;

    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();


        // An expandable playlist is saved unless the manager is already saving or expanding, to
        // avoid starting a second job on the same file.
        if (playlistExpandable && !Audio113962_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task touches both services, so it is cancelled before they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is unbound without a flag check because onStart always binds it.
		unbindService(cacheConnection);
		cacheBound = false;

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

		// Both views are dropped so they are looked up again after a restart; refreshPlayerState
		// treats a null title view as a reason to show the now-playing text.
		trackTitleView = null;
		seekBar = null;

        stopRefresh();

    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled so its callback does not post into a destroyed
        // activity.
        if (pendingTask != null) {

            pendingTask.cancel(true);

            pendingTask = null;

        }

        pendingItem = null;

		audioService = null;

        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();

    }

    private boolean             retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read at save time, because trackInfoScrollY is otherwise
        // only updated when the dialog is filled.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        bundle.putBoolean("NeedRefreshAction", needRefresh);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);


    }

    /**
     * Asks the playlist manager to expand the playlist again from the resource arrays. The
     * manager's current playlist is set to a new, trackless playlist with the same path, id and
     * modes. The intent carries the resource ids and the JSON file name, and asks for a save after
     * expanding. The result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver, which stops
     * the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio113962_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113962/playlist_254216_214224_113962";

        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = getRepeatMode();

        expander.id = getClass().getName();

        Playlist playlist = expander.build();

        Audio113962_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113962_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113962_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113962_track_descriptions);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113962_track_types);


        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113962_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefresh();
    }

    /**
     * Shows the current playlist by creating the adapter once and then only swapping its playlist.
     * Each call also restarts the cache sync and scrolls to the row saved by savePosition (0 when
     * none was saved). With the service connected, it carries out a pending auto-play under the
     * same rule as onServiceConnected.
     */
    private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio113962));

        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
        }


		startPlaylistCacheTask();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);


			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request there is nothing more to do. When the service is not
				// connected the requests are kept, and onServiceConnected handles them.
				return;
			}

			autoPlayPending = false;
		}
    }

	@Override
	public final void onTrackClicked(int trackIndex) {
		// A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getString(R.string.Audio113962_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio113962");
	}

	/**
	 * Makes a track current and asks the service to play it. The current index is set first so the
	 * list shows the selection even when nothing can be played. The item is read from the adapter,
	 * and playback needs both an item and a connected service. The PLAY intent goes through
	 * startService with the track index. trackTitleView is cleared so the next refreshPlayerState
	 * writes the now-playing text. If the binding was lost, the same intent rebinds.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerState();
			}
		}
	}

    /**
     * Shuffle and repeat modes are stored in this named file. The list position is stored
     * separately in getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }



    /**
     * Applies a repeat mode to the service, the playlist and the icon, then stores its name.
     * commit writes synchronously, so getRepeatMode reads the new value at once. A toast appears
     * only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
    }

    /**
     * Shuffles the activity's playlist when switching to SHUFFLE, then updates the service's list.
     * That list is shuffled too unless it already has the same order as ours, so a list the two
     * share, adopted in onServiceConnected, is not shuffled twice. Switching to SEQUENTIAL only
     * sets the mode.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;


            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }


        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name falls back to OFF. valueOf never returns null but throws on an unknown name,
     * so the fallback through playlist and service only runs when getPrefs() returns null.
     */
    private RepeatMode getRepeatMode() {

        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the default stored name.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when there is a playlist. When no row is fully visible (an empty list, for instance),
     * NO_POSITION (-1) is stored as 0.
     */
    private void savePosition() {

		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}


			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playbackState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null) {

					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // The refresh item is only kept when a refresh is possible. If startRefresh ran before the
        // menu existed, the progress view is expanded now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the submenu entry that matches the stored mode, so the menu always opens
                // with the current choice.
                int idItem = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                shuffleMenuItem = shuffleMenu.findItem(idItem);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();

                int idItem = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        idItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idItem = R.id.repeat_mode_all;
                        break;
                }

                repeatMenuItem = repeatMenu.findItem(idItem);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				// This entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

            // The repeat entries are only handled when a playlist exists; otherwise the item goes
            // on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
                }
                break;

            case R.id.repeat_mode_off:
				if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
                }
                break;

            // The shuffle cases leave handled false, so these items also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

			// Share text comes from the first source that applies: the service's now-playing text
			// (unless it is the no-track text), with the URI appended for remote items; otherwise
			// the playlist's current item through describeItem; and finally a label for
			// currentTrackIndex.
			case R.id.share:
				{
					String shareText = "";
					if (audioService != null && audioService.hasTrack()) {
						String trackName = audioService.getNowPlayingText();
						if (trackName != null &&
								trackName.length() > 0 &&
								!trackName.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackName);
						}

						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += audioItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = describeItem(playlist.getCurrentItem());
					}

					if (shareText.length() == 0) {
						shareText = getString(R.string.listening_to,
								TrackLabels.getLabel(this, currentTrackIndex));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
					handled = true;
				}
				break;

            case R.id.refresh:
                // The position is saved before expanding, so the list can return to the same row
                // when the expanded playlist is shown.
                savePosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio113962_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113962");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist that isSameAs ours, whether or not it is playing; the
     * UI uses it to decide whether service events and controls apply to this list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * The menu is only built for a valid index. Ringtone entries also require a phone. The cache
	 * entries are told whether this row is the service's current track of our playlist.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {

			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ADD_TRACK_INFO_GROUP, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhone()) {
				menu.add(ADD_RINGTONE_GROUP, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(ADD_NOTIFICATION_GROUP, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(ADD_ALARM_GROUP, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			PlaylistAdapter.addCacheMenuItems(menu, itemIndex, item, audioCacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemIndex));

			if (shareEnabled) {
				menu.add(SHARE_GROUP, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {


        // The item id is the track index, so -1 marks an entry this menu did not add and it goes
        // to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }


        boolean handled = true;

        switch (item.getGroupId()) {

            case ADD_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Only pendingItem is set here; showing the progress dialog triggers
                        // onPrepareDialog, which starts the lookup that matches the track type.
                        pendingItem = audioItem;
                        this.showDialog(DIALOG_PROGRESS_TRACK_INFO);
                    }
                }
                break;

            case ADD_RINGTONE_GROUP:
				if (ringtoneEnabled) {
					// Writing a system sound needs the write-settings grant first. Without it the
					// user is sent to the settings screen, and onActivityResult then continues
					// with the storage permission for the same track and sound type.
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_SAVE_RINGTONE, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_STORAGE_SAVE_RINGTONE, itemIndex);
					}
                }
                break;

            case ADD_NOTIFICATION_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_SAVE_NOTIFICATION, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_STORAGE_SAVE_NOTIFICATION, itemIndex);
					}
                }
                break;

            case ADD_ALARM_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_STORAGE_SAVE_ALARM, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_STORAGE_SAVE_ALARM, itemIndex);
					}
                }
                break;

            case SHARE_GROUP:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							// describeItem wraps its text in R.string.listening_to; the label
							// fallback is used only if that result is still empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									TrackLabels.getLabel(this, currentTrackIndex));

							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);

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

            case EXTRAS_CACHE_AND_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // Intents that differ only in extras match each other, and without FLAG_UPDATE_CURRENT a
                        // matching existing PendingIntent would be returned with its old extras.
                        int uniqueId = RequestCodes.next();

                        // The PLAY intent names the track, player type, playlist id, manager
                        // action prefix, and the title when one exists. It also carries a
                        // PendingIntent that loads the saved playlist JSON, so the service can
                        // find the track after the download even if this activity has gone.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                            null, this, AudioService.class);

                        autoPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemIndex);

                        autoPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113962_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio113962_PlaylistManager.createLoadIntent(this, "Audio113962_playlist.json");

                        PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                        autoPlayIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId,
                                autoPlayIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {

							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent with the autoplay PendingIntent starts the service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);

							} else {
								Intent downloadIntent =
									new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);

								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);


								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

                            getEventName();
                            getString(R.string.Audio113962_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113962");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case EXTRAS_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
					// Downloads without autoplay, under the same conditions as the entry above: a
					// downloadable track that is not a live stream.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							Intent downloadIntent =
									new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);

							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);

							downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
                    }
                }
                break;

            case REMOVE_FROM_CACHE_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Needs a bound cache service; without one this entry does nothing.
						audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_TRACK_GROUP:
                playTrack(itemIndex);

                getEventName();
                getString(R.string.Audio113962_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113962");

                break;

            case PLAY_GROUP:
                playTrack(itemIndex);

                getEventName();
                getString(R.string.Audio113962_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113962");

                break;

            case PAUSE_GROUP:

                // Pause and stop only act on the row that is the service's current track on our
                // playlist; for other rows they do nothing.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;

                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                }
                break;

            case STOP_GROUP:

                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.startPosition = 0;

                            audioService.setAutoResume(false);

                            startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        }
                    }
                }
                break;

            // Rewinds a track's saved progress to 0. For the service's current track the player
            // also seeks to 0. For any other track only the cache progress is reset, and only
            // while the cache service is bound. The list is redrawn only when something was reset.
            case RESET_GROUP:
                if (audioService != null && playlist != null) {
                    boolean removeOfflineFile = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }

                        removeOfflineFile = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);

                        removeOfflineFile = true;
                    }

                    if (removeOfflineFile) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    }
                }
                break;

            case REMOVE_OFFLINE_FILES_GROUP:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
                            // A bound service deletes directly; otherwise a DELETE intent starts
                            // the cache service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
						}
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled ? true : super.onContextItemSelected(item);
    }

	/**
	 * Records the pending request, then sets the sound at once when storage permission is already
	 * held, and clears the request. Otherwise it asks, showing an explanation first when Android
	 * recommends one. The dialog's positive button reads pendingRequestCode when clicked, and the
	 * answer arrives in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
					(dialog, which) -> {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio113962.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, dismiss or any other button drops the pending request,
								// so a later result cannot act on it.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
						}
					},
					(cancelListener) -> {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					});

			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			switch (requestCode) {

				case REQUEST_STORAGE_SAVE_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_STORAGE_SAVE_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_STORAGE_SAVE_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener dialogListener,
		DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by the which argument; back or an
		// outside tap goes to the cancel listener.
		new AlertDialog.Builder(this).
			setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).
			setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
        switch (requestCode) {

			case REQUEST_STORAGE_SAVE_RINGTONE:
				// An empty result array, as when the prompt is interrupted, counts as a denial.
				// The pending fields are cleared afterwards whatever the outcome.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_STORAGE_SAVE_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_STORAGE_SAVE_ALARM:
					if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
        }

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
    }

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			(dialog, which) -> {
				switch (which) {

					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this package; the user's
						// choice is checked in onActivityResult when the activity resumes.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
				}
			},
			(cancelListener) -> {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			});
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android 6.0 the write-settings permission is granted at install, so true is
		// returned without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

    /**
     * Track-info fields filled by showTrackInfo and shown by onPrepareDialog. They are saved in
     * the bundle so an open dialog can be rebuilt after recreation.
     */
    boolean                 showingTrackInfo;
    int                     trackInfoScrollY;

    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackArtist;
    String                  trackYear;
    String                  trackShoutcast;
    String                  trackDescription;

    AudioItem               pendingItem;
    TrackInfoTask           pendingTask;
    /**
     * Compared with a track's URI by isNewUrl; volatile so a write from another thread is seen by
     * the main thread.
     */
    volatile String         lastBadHtml;

    /**
     * Called with a lookup result, possibly from a background task. The field updates and dialog
     * calls are posted to the main-thread handler. Example: title "Psalm 23" and song title
     * "Verse" give "Psalm 23", two line separators, then "Verse". With usable metadata the
     * shoutcast text lists online status, current and unique listeners, peak, maximum and bitrate.
     * Artist, album and year are always cleared, and the scroll position starts at 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_TRACK_INFO);

					// ShoutcastMetadata.empty() is compared by identity, so only that instance, or null,
					// counts as no result.
					if (result != null && result != ShoutcastMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status is shown as online and 0 as offline.
                        trackShoutcast = getString(result.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackShoutcast += eol + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
                        trackShoutcast += eol + getString(R.string.metadata_peak_listeners,
                            result.peakListeners);
                        trackShoutcast += eol +
                            getString(R.string.metadata_max_listeners,
                            result.maxListeners);
                        trackShoutcast += eol +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {


                        trackInfoTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackInfoAlbum = "";
                    trackYear = "";

                    trackDescription = item.description;

                    trackInfoScrollY = 0;

					showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

					// The analytics label only records whether the URI differs from lastBadHtml.
					if (isNewUrl(item.uri)) {
						Analytics.trackEvent("Audio",
                            "Show Track Info", "Valid 7.html");


					} else {
						Analytics.trackEvent("Audio",
                            "Show Track Info", "Invalid 7.html");

					}
                }
            });
        }
    }

    /**
     * A null URI counts as not new; otherwise any URI other than lastBadHtml is new.
     */
    private boolean isNewUrl(String u) {
        return u != null && !u.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Both OK and cancel clear the flag, so a recreated activity does not
                            // show the dialog again.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case DIALOG_PROGRESS_TRACK_INFO:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;

                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog stops the lookup and forgets the
                            // item; onDestroy does the same on teardown.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS_TRACK_INFO);
                            }
                        }
                    });
                }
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

        // Each section (artist, album, year, shoutcast, description) is shown only when its text
        // is non-empty; otherwise its heading, rule and text are hidden. An empty title shows
        // R.string.track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
        } else if (id == DIALOG_PROGRESS_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask streamTask = new MetadataFetchTask(new Audio113962TrackDownloadListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                pendingItem = item;

                MetadataCallback listener = new Audio113962TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;

                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder uses the URI as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The asset could not be opened, so the pending state is cleared and the
                        // error task is posted to report it.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio113962TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // No item was pending, so the failure task is posted and the case is logged.
            if (handler != null) {
                handler.post(new Audio113962TrackInfoFailedTask(this));
            }

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The pending storage request resumes only when both fields are still set; if the
                // grant is still missing, the request is dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * A device with no telephony service is treated as a phone; only PHONE_TYPE_NONE, as on a
	 * Wi-Fi-only tablet, counts as not a phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound, once
	 * external storage is mounted, a playlist exists and the index is valid. Live streams are
	 * refused, and a ringtone is refused on a device that is not a phone; each refusal shows a
	 * toast naming the sound type.
	 */
	private void setAsSound(final int itemIndex, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}

				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);

						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the menu reach this method; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundName(int type) {
		String soundName = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return soundName;
	}

    private View            trackInfoView;

    /**
     * Builds the share text: the title, then non-empty artist, album and year in parentheses
     * separated by commas, then the URI for remote items. Example: title "T", artist "A", no
     * album, year "Y", local file gives "T (A, Y)". An item without a title uses its URI alone.
     * The result is wrapped in R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String itemText = "";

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
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                itemText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemText);
    }

	@Override
	public void onClick(View v) {

        if (v != null) {

			int id = v.getId();

			if (id == R.id.play) {

				// Play gives the service our playlist and starts the playlist's current index, or
				// 0 without a playlist; nothing happens until the service is connected.
				if (audioService != null) {
					audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getString(R.string.Audio113962_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio113962");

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

				// When the service holds our playlist, previous and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn, without
				// starting playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {

				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

			} else if (id == R.id.indicator_repeat) {

                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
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
    }

    /**
     * startRefresh can run before the options menu exists. startProgressWhenReady records the
     * request, and onCreateOptionsMenu starts the progress once refreshMenuItem is found.
     */
    private MenuItem            refreshMenuItem;
    private boolean             startProgressWhenReady;

    private void startRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    protected LinearLayoutManager layoutManager;
    private boolean             playlistExpandable;

    protected RecyclerView      recyclerView;

	private Playlist            playlist;
	private TrackInfoLoader      trackInfoLoader;

	/**
	 * The index passed to TrackLabels.getLabel when no other share text is found.
	 */
	int                         currentTrackIndex = -1;

    private SeekBar             seekBar;
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    private TextView            currentTimeView;
    private TextView            totalTimeView;
    private TextView            trackTitleView;

    /**
     * Auto-play requests that wait for both a playlist and a connected service; onServiceConnected
     * and refreshAdapter act on them and then clear them.
     */
    private boolean             autoPlayPending;
    private int                 autoPlayTrack = -1;

	private boolean 			blinkVisible = false;

	/**
	 * Each run toggles the current-time view between visible and invisible, making it blink while
	 * paused; resetTitleBlink stops it and shows the view again.
	 */
	private BlinkTimer          blinker = new BlinkTimer(new Runnable() {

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

    /**
     * Created as a field while the activity is built on the main thread, so posted runnables
     * update views on that thread.
     */
    private final Handler       handler = new Handler();
    /**
     * Updates the seek bar and current time, then posts itself again one second later while the
     * service is playing; it stops on its own once playback stops. A position of -1 shows "0:00",
     * and ProgressBar clamps the negative progress to its minimum. Once onStop nulls seekBar, the
     * next run does nothing and the chain ends.
     */
    private Runnable            progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

	private void refreshPlayerState() {

		// The seek bar is looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {

			// Controls are live only when the service holds our playlist. Otherwise they are
			// disabled, set to zero, and the title is reset to R.string.no_track.
			if (audioService != null && isCurrentPlaylistPlaying()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced with the now-playing text only when no title view is
					// cached or the shown text is missing or the no-track text, so an error or
					// status message set elsewhere is kept.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int durationMillis = audioService.getDuration();
					if (durationMillis != -1) {
						setTotalTime(TimeFormatter.format(durationMillis));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar sb, int progress, boolean byUser) {

						// Only user drags seek, and only while the service still holds our
						// playlist; progress changes made in code do not feed back into the
						// player.
						if (byUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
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

				setPlayPauseVisible(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);

				setCurrentTime("0:00");

				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				resetTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Both ringtone results are received, but neither changes the screen.
			if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context appContext, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds our playlist, so another playlist
            // playing cannot change this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (PlaybackState.valueOf(stateName)) {

					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						setPlayPauseVisible(true);

						resetTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;

					case Stopped:

						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						setPlayPauseVisible(false);

						resetTitleBlink();

						// On stop, a real title is blanked, but the no-track text is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;

					case Playing:

						refreshPlayerState();

						setPlayPauseVisible(true);

						resetTitleBlink();
						break;

					case Paused:

						setPlayPauseVisible(false);

						if (blinker != null) {
							blinker.start();
						}
						break;
				}

				// Each state change redraws the list so rows can show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track message. While the service is stopped, a new
				// text blanks a title that is currently shown, matching the Stopped case above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only when asked for and the service
     * holds our playlist; in every other case play appears.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean showPause = visible && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {


            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {

        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {

			switch (mode) {

				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;

				// In shuffle mode the current drawable is kept and only the tint changes to the
				// active colour.
				case SHUFFLE:
					shuffleIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {

			switch (mode) {

				case OFF:
					repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable;
				// both end up tinted with themeColor, while OFF uses the inactive tint.
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));

					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIcon.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
					break;
            }
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Any running scan is cancelled before a new one starts, so only one scan updates the
        // cache at a time. The activity reference is set before execute because doInBackground
        // reads everything through it.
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
     * Runs off the main thread and reconciles each playlist track's cache entry with the disk and
     * with playback. Cached entries whose file is missing are unmarked, and downloaded entries are
     * marked cached or reset. Queued entries are downloaded when auto-download is on. Stale
     * PLAYING or STREAMING states are set to STOPPED, and the current track gets STREAMING,
     * PLAYING or PAUSED. The result tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {


        Audio113962 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] aobj) {
			Playlist list = activity.playlist;

			boolean state = false;

			if (list != null && activity.audioCacheService != null) {
				// With offline caching off, fileExists is false for every entry, so each cached
				// entry is unmarked and each downloaded one reset to NONE.
				boolean keepOffline = CacheSettings.isCacheEnabled();
				boolean cacheAndPlay = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean listMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When our list is not the service's, the current item is compared against
					// AudioItem.empty() instead; isPlaying only matters where it is combined with
					// listMatch.
					AudioItem playing = listMatch ? activity.audioService.getCurrentItem() :
						AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked on each step so cancel(true) from
					// startPlaylistCacheTask or onStop ends the loop early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;

							boolean isPlaying = track.isSameAs(playing);

							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem item = activity.audioCacheService.getItem(uri);

								if (item.cached) {
									boolean fileExists = keepOffline &&
										activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getPath(item.fileName)).exists();

									if (!fileExists) {
										activity.audioCacheService.setInCache(uri, false);

										state = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepOffline &&
										activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getPath(item.fileName)).exists();

									if (fileExists) {
										activity.audioCacheService.setInCache(uri, true);

									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									state = true;
								}

								CacheItem.CacheState cacheState = item.state;
								if (cacheAndPlay && cacheState == CacheItem.CacheState.QUEUED) {


									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false);
									}

								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A track still marked as playing or streaming is set to
									// STOPPED unless it is the service's current track on this
									// playlist.
									if (!listMatch || !isPlaying) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

										state = true;
									}
								}
							}

							// The service's current track gets a state from the live player:
							// STREAMING or PLAYING while playing, PAUSED while paused, and no
							// change otherwise.
							if (listMatch && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.
											STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.
											PLAYING);
									}
									state = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.
										PAUSED);
									state = true;
								}
							}
						}
					}
				} else {
					// Without a playback service only the disk check runs. The continue statements
					// skip entries that need no change, so state stays false for them.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;

							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem item = activity.audioCacheService.getItem(uri);

								if (item.cached) {
									boolean fileExists = keepOffline &&
										activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getPath(item.fileName)).exists();
									if (!fileExists) {
										activity.audioCacheService.setInCache(uri, false);
									} else {
										continue;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = keepOffline &&
										activity.audioCacheService != null &&
										item.fileName != null && item.fileName.length() > 0 &&
										new File(activity.audioCacheService.getPath(item.fileName)).exists();

									if (fileExists) {
										activity.audioCacheService.setInCache(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								state = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(state);
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Runs on the main thread; a cancelled scan or one that changed nothing leaves the
			// list as it is.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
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

    private void setTotalTime(String totalTime) {

        // The time and title views are looked up on first use and cached in their fields.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }

    }

    private void setCurrentTime(String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when no title view exists, so it is still saved in the bundle.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);

        }
    }

    private void resetTitleBlink() {

        if (blinker != null) {

			// Only acts once setCurrentTime has found the time view; the view is then forced
			// visible so it does not stay hidden mid-blink.
			if (currentTimeView != null) {

				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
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
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist is taken from the
     * manager, given the stored modes, and handed to the service unless the service plays a
     * different playlist. The adapter and icons are refreshed. A failed load starts an expansion,
     * and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist restoredPlaylist = null;

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist; true also when the service has no list.
                boolean samePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getRepeatMode();

                ShuffleMode shuffleMode = getShuffleMode();

                restoredPlaylist = Audio113962_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null) {
                        Playlist serviceList = audioService.getPlaylist();
						boolean doSwap = true;

                        if (serviceList != null) {

                            Playlist.prepare();
							// When the service's list differs from the new one but isSameAs it,
							// the new list keeps the service's current track. The service's index
							// is used when it still points at the service's current item;
							// otherwise the item is searched by identity, then by URI. Example:
							// the current track was at 5 and now sits at 7, so indexOf or
							// indexOfUri returns 7. A list that is not the same is left with the
							// service.
							if (!serviceList.matches(playlist)) {

								if (!serviceList.isSameAs(playlist)) {
									doSwap = false;
								} else {
                                    int currentIndex = serviceList.getCurrentIndex();
									if (currentIndex == -1 ||
											!AudioItem.areSame(serviceList.getItem(currentIndex),
													audioService.getCurrentItem())) {
                                        currentIndex = -1;
                                        AudioItem currentItem = audioService.getCurrentItem();
										if (currentItem != null) {
											currentIndex = playlist.indexOf(currentItem);
											if (currentIndex == -1) {
                                                currentIndex =
													playlist.indexOfUri(currentItem.uri);
											}
                                        }
                                    }

									if (playlist.isValidIndex(currentIndex)) {
                                        playlist.setCurrentIndex(currentIndex);
                                    }
                                }
                            }

							if (doSwap) {

								// When the service takes the new list, the list also takes the
								// service's playback state so rows show it correctly.
								playlist.playbackState = audioService.getState();
							}
						}

						if (doSwap) {
							audioService.setPlaylist(playlist);

                            audioService.startPosition = 0;
						}
					}

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());


                    // The loaded playlist is saved back at once through savePlaylist.
                    savePlaylist();

					// When the service held no list or the same one as before, it receives the new
					// playlist even if doSwap was false.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
					}

					refreshPlayerState();
					// A paused session on this playlist starts the blinking time display, as in
					// onServiceConnected.
					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

				}
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from the resource arrays.
				expandPlaylist();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist restoredPlaylist = null;

				boolean samePlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				RepeatMode repeatMode = getRepeatMode();

				ShuffleMode shuffleMode = getShuffleMode();

				restoredPlaylist = Audio113962_PlaylistManager.getCurrentPlaylist();

				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;

					playlist.repeatMode = repeatMode;

					playlist.shuffleMode = shuffleMode;

					if (audioService != null && playlist != null) {
						Playlist serviceList = audioService.getPlaylist();
						boolean doSwap = true;

						if (serviceList != null) {

							Playlist.prepare();
							if (!serviceList.matches(playlist)) {

								if (!serviceList.isSameAs(playlist)) {
									doSwap = false;
								} else {
									int currentIndex = serviceList.getCurrentIndex();
									if (currentIndex == -1 ||
											!AudioItem.areSame(serviceList.getItem(currentIndex),
													audioService.getCurrentItem())) {
										currentIndex = -1;
										AudioItem currentItem = audioService.getCurrentItem();
										if (currentItem != null) {
											currentIndex = playlist.indexOf(currentItem);
											if (currentIndex == -1) {
												currentIndex =
														playlist.indexOfUri(currentItem.uri);
											}
										}
									}

									if (playlist.isValidIndex(currentIndex)) {
										playlist.setCurrentIndex(currentIndex);
									}
								}
							}

							if (doSwap) {

								playlist.playbackState = audioService.getState();
							}
						}

						if (doSwap) {
							audioService.setPlaylist(playlist);

							audioService.startPosition = 0;
						}
					}

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);

						audioService.startPosition = 0;
					}

				}

				// The refresh progress ends whether or not an expanded playlist was returned.
				stopRefresh();
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a STATUS string that is not a PlaylistStatus name.
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					switch (managerStatus) {

						// An expansion error stops the refresh progress and falls through to the
						// break; load and save errors change nothing.
						case ERROR_EXPANDING:
							stopRefresh();
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON, passing the max age in milliseconds; the
	 * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.action.LOAD",
                null, this, Audio113962_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113962_playlist.json");
		intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113962.PlaylistManager.action.SAVE",
                null, this, Audio113962_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113962_playlist.json");

        // The intent carries only the file name, so the manager's current playlist must be set to
        // ours before the SAVE action starts.
        Audio113962_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
	}
}
