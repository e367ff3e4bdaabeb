/*
 * Screen that lists one audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files for the same
 * tracks. The playlist is either built at once from resource arrays or, when Playlist.isExpandable
 * says so, loaded or expanded by Audio34178_PlaylistManager. The manager hands its result over
 * through a static current playlist and a local broadcast that PlaylistManagerReceiver handles.
 * onStart binds both services and registers three local receivers and onStop releases them again,
 * so the service fields and receivers are live only between those calls. Playback changes come
 * back as broadcasts to AudioServiceReceiver, which updates the seek bar, title, play/pause
 * buttons and rows, and a per-track context menu offers track info, system sounds, sharing and
 * cache actions.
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

import java.io.File;
import java.io.IOException;

public class Audio34178 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    /**
     * Request codes for the storage permission step that precedes setting a system sound; each
     * maps to one RingtoneManager type in requestStoragePermissionAndSet and in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume a
     * pending sound request when the user comes back.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled queries
     * it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int controlsBackgroundColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog contents: showTrackInfo fills them, onPrepareDialog displays them, and
     * onSaveInstanceState carries them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved so that a recreated activity knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewInfoUrl and saved under its own key. Being volatile, a write from any
     * thread is seen by the main thread without locking.
     */
    volatile String lastInvalidInfoUrl;
    /**
     * True when the track list comes from Audio34178_PlaylistManager rather than straight from
     * resource arrays. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the player service are
     * available. Whichever of refreshPlaylistAdapter or the player connection handles it clears
     * the flag.
     */
    private boolean pendingPlaylistLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu replays the request, and startRefreshAnimation clears the flag once the
     * action view is expanded.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the action when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; its OK button or a cancel clears it, and it is
     * saved so the dialog contents survive recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader infoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to TrackLabels.getLabel to build the fallback share text when no other text
     * could be built.
     */
    int selectedIndex = -1;
    /**
     * Sound request waiting on a permission step, together with its track index; -1 in both means
     * nothing is pending. The pair survives the trip through a permission dialog or the settings
     * screen and is reset after each outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting values that applyThemeColors replaces: accentColor tints active controls, and
     * controlColor tints the shuffle and repeat indicators while they are inactive.
     */
    private int accentColor = 0xDFFFFFFF;
    private int controlColor = 0xDFFFFFFF;
    /**
     * playerServiceBound is set only in onServiceConnected. bindingPlayerService marks a bind in
     * flight, so onStart does not bind a second time before the connection arrives.
     */
    private boolean playerServiceBound = false;
    private boolean bindingPlayerService = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so posted work runs on the main thread;
     * showTrackInfo and the info error paths use it to leave the fetch task's callback thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track to start on launch, taken from the AutoPlayTrack extra; -1 means none. It is reset to
     * -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when a bind from onStart or playTrack succeeds. It reconciles this screen's playlist
     * with the one the service already holds before any autoplay is considered.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If get() yields null, the null checks
            // below skip all playlist work and updateMediaControls shows idle controls.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerServiceBound = true;
            updateMediaControls();
            // A pause on this screen's own playlist shows as a blinking elapsed time, so the blink
            // is restarted on reconnect.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service holds an equal non-empty list, that list
                // is adopted so both sides share one object and its current index. If the service
                // holds nothing or an empty list, it is given this one. If it holds a different
                // non-empty list, that list is left alone so other playback is not disturbed.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clears the service's start offset and auto-resume flag, as is done
                        // before every playlist handover in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Autoplay fires only when the service is idle, or paused on some other list. For
                // example, with AutoPlayTrack 2 and the service already playing this list, nothing
                // is restarted. In every case autoPlayTrack is consumed here, so it fires at most
                // once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlaylistLoad = false;
                } else if (pendingPlaylistLoad) {
                    playTrack(0);
                    pendingPlaylistLoad = false;
                }
            }
            // The indicators follow the stored preferences, which take precedence over the
            // service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at the shared cache file, merges in this screen's own cache
            // file, and then scans the playlist against the cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio34178_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /**
     * Blinks the elapsed-time text, not the title, while playback is paused. Each tick shows the
     * text if blinkVisible is true and hides it otherwise, then flips the flag. resetTitleBlink
     * stops the blinking and leaves the text visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Polls the service once a second and reposts itself only while isPlaying is true, so the
     * chain ends by itself on pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getCurrentPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34178_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved UI state, and then picks how the playlist
     * arrives: built here at once, requested from the manager service, or awaited from manager
     * work already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio34178_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id given in their own layout instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayButtonVisibility swaps their visibility
        // on every state change.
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

        // Creates RecyclerView to show audios
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not change when its content changes, which lets it skip
        // a full relayout on adapter updates.
        recyclerView.setHasFixedSize(true);

        // Puts linearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check savedInstanceState
        boolean restoredInfoState;

        // The keys read here pair with onSaveInstanceState. restoredInfoState ends up true when
        // the info dialog was open or an info fetch was pending, and the playlist load below then
        // passes a maximum age of 0.
        if (savedInstanceState != null) {
            restoredInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredInfoState;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                restoredInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is filled at once, so the last status shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredInfoState = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is already busy, no new request is sent and the result arrives later
        // through PlaylistManagerReceiver; the spinner is restarted if the manager is expanding.
        pendingPlaylistLoad = false;
        if (!Audio34178_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34178_track_types, R.array.Audio34178_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally the maximum age is one day; it drops to 0 when restoredInfoState or
                // showingTrackInfo is true.
                long maxPlaylistAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoredInfoState) {
                    maxPlaylistAgeMillis = 0L;
                }
                loadPlaylist(maxPlaylistAgeMillis);
            } else {
                // Non-expandable lists are built right here from the four resource arrays, with
                // the stored shuffle and repeat modes and the class name as id, without the
                // manager service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio34178/playlist_254216_214224_34178";
                Playlist.PlaylistExpander withTracks = builder.addTracks(this, R.array.Audio34178_track_files, R.array.Audio34178_track_titles, R.array.Audio34178_track_descriptions, R.array.Audio34178_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation they come from the
            // saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio34178_track_types, R.array.Audio34178_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio34178_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 takes the accent from the toolbar theme's text colour; any other value is used
     * as given. controlColor starts equal to the accent and becomes ThemeUtils' inactive variant
     * of it when a toolbar theme resolves. Play, pause, prev, next and the title and time texts
     * get the accent; shuffle and repeat get controlColor until their update methods switch them
     * to the accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = color;
        }
        this.controlColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.controlColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 leaves the controls bar unchanged. The foreground goes on to
     * applyThemeColors, where -1 again means the theme's colour.
     */
    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    /**
     * Yields audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on every return to the foreground, after onStop has released the bindings and
     * receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read fresh from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the player service if needed. The service is bound but not
        // started here, so playTrack and onClick start it with explicit play intents.
        if (!playerServiceBound && !bindingPlayerService) {
            bindingPlayerService = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered once and set back to null in onStop, so the null check
        // prevents a double registration. Local broadcasts are delivered only within this app's
        // process.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows idle controls until the player connection fills them in.
        updateMediaControls();
    }

    /**
     * Only lists handled by the manager are refreshed. An EXPANDED status runs expandPlaylist
     * again, a SAVED status reloads the saved file with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio34178_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Saves the list's scroll position and current track on every pause, so that
     * refreshPlaylistAdapter can scroll back to the same row later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The save is skipped while the manager is already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio34178_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // After cancel the scan stops at its next isCancelled check, and AsyncTask runs
        // onCancelled instead of onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still binding. Both flags are cleared so onStart binds again.
        if (playerServiceBound || bindingPlayerService) {
            unbindService(playerConnection);
            playerServiceBound = false;
            bindingPlayerService = false;
        }
        // The cache service is unbound unconditionally because every onStart binds it.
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
        // Dropping the cached views makes setTrackTitleText and updateMediaControls look them up
        // again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and stops the blinker before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * The framework calls this only when the activity is recreated for a configuration change;
     * onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. GettingTrackInfo is written only while a
     * fetch is pending, and the scroll offset only while the info dialog is showing, so onCreate
     * otherwise falls back to an offset of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidInfoUrl);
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to expand the resource-array playlist in the background. The builder sets
     * only the path, modes and id, and setCurrentPlaylist passes it through a static field before
     * the service starts; the four array resource ids travel as extras. SAVE_AFTER_EXPANDING
     * requests a save to the same JSON file that loadPlaylist reads. A PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34178_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio34178/playlist_254216_214224_34178";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio34178_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34178_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34178_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34178_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34178_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34178_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Called whenever playlist is replaced. It creates the adapter on first use or hands the
     * existing one the new list, restarts the cache scan, and restores the scroll position saved
     * by savePlaybackPosition. It then handles autoplay if the service is already connected; if
     * not, onServiceConnected performs the same check later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34178));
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
            // Same rule as in onServiceConnected: a requested track starts only when the service
            // is stopped, or paused on a different list.
            if (playlist != null && audioService != null) {
                Playlist serviceQueue;
                boolean matches;
                if (autoPlayTrack >= 0) {
                    serviceQueue = audioService.getPlaylist();
                    matches = playlist.isSameAs(serviceQueue);
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingPlaylistLoad) {
                    serviceQueue = audioService.getPlaylist();
                    matches = playlist.isSameAs(serviceQueue);
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        playTrack(0);
                    }
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int i) {
        // Negative positions from the adapter are ignored.
        if (i >= 0) {
            playTrack(i);
            getEventKey();
            getString(R.string.Audio34178_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio34178");
        }
    }

    /**
     * Moves this list's cursor even when no service is bound, but playback needs an adapter item
     * at index and a service reference. For example, tapping row 4 with the service bound sets
     * index 4, hands over the list, and sends the play action with TRACK_INDEX 4 through
     * startService, so playback keeps running after the screen unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is set in onCreate, before any track click or menu action can reach this
        // method.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(intent);

            // Setting the title view to null makes updateMediaControls rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the play intent doubles as the bind intent, and the
            // controls are then updated from onServiceConnected instead.
            if (!playerServiceBound) {
                bindingPlayerService = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateMediaControls();
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, whereas the list position and playback
     * state go to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list, the indicator and the stored preference, in
     * that order; commit writes synchronously. Menu choices pass null text, so only the indicator
     * button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reorders the local list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list gets the same mode. It is shuffled only when hasSameOrder reports
        // that its order differs from the local one, which avoids a second shuffle when both
        // fields refer to the single object already reordered above, as after onServiceConnected
        // adopts the service's list.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleNeeded = true;
                if (playlist != null) {
                    shuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored value takes precedence, and a fresh install reads the default OFF. valueOf throws
     * IllegalArgumentException for a stored name that no enum constant has. The fallback chain
     * (local list, then service, then OFF) is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        String repeatModeStr;
        if (prefs != null) {
            repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, keyed PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode playlistMode = null;
        String playlistModeStr;
        if (prefs != null) {
            playlistModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeStr);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = this.audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (for example while the
     * list is empty), plus the list's playback state and current index when a playlist exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh action
     * stays only when needRefresh is true, and a spinner requested before the menu existed starts
     * now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the radio items from the stored preferences each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the on item; repeat maps ONE_TRACK and ALL_TRACKS to their
     * items and defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int shuffleModeItemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle items leave retVal false, so they also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            // Saves the scroll position, then runs expansion again; the new list replaces the old
            // one when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio34178_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34178");
                Analytics.trackEvent("Audio", "Refresh", null);
                retVal = true;
                break;

            // Repeat choices are ignored when there is no playlist, and in that case they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            // The text comes from the first source that works. The service's now-playing text is
            // used unless it is the no-track string, with a remote track's URI appended. Otherwise
            // the local current item goes through buildNowPlayingText, and failing that a label
            // for selectedIndex is used. For example, now-playing text T for a remote item with
            // URI U gives the listening_to string for T, a space, then U.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }
                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", text);
                startActivity(i);
                retVal = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                retVal = true;
                break;

            default:
                break;
        }
        return (retVal) ? (true) : (super.onOptionsItemSelected(item));
    }

    /**
     * True when the service holds a list that isSameAs this screen's list, whether that list is
     * playing, paused or stopped. Many UI paths use this to ignore playback of some other list.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Menu item ids carry the track index and group ids carry the action: 6 is info, 1 ringtone, 2
     * notification sound, 3 alarm and 4 share. PlaylistAdapter.addCacheMenuItems adds its own
     * entries, and onContextItemSelected handles groups 11 to 19.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index gets no header and no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // Track info is offered only for a non-null item; a null item gets the generic header,
            // but the other entries still follow.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry requires telephony; see hasPhoneService.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument tells the helper whether this row is the current track of the
            // service's list.
            PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isPlaylistPlaying() && playlist.isCurrentIndex(index));
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track, so it goes to the superclass. Handled groups return true
     * even when a check fails and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean positionReset = false;
                switch (groupId) {
                    // Sound requests pass two gates in order: the system write-settings
                    // permission, through requestWriteSettingsAndSet when it is missing, then the
                    // storage permission in requestStoragePermissionAndSet, which finally calls
                    // setSystemSound.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, itemId);
                                break;
                            }
                            requestWriteSettingsAndSet(REQUEST_CODE_SET_RINGTONE, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                                break;
                            }
                            requestWriteSettingsAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                                break;
                            }
                            requestWriteSettingsAndSet(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                        }
                        break;
                    // Shares this row's track, not the one playing; empty text falls back to the
                    // selectedIndex label.
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                    // Downloads the track and plays it when done. The play action and a playlist
                    // load intent are wrapped as immutable PendingIntents for the cache service to
                    // fire later. Each takes its own RequestCodes.next() value, because
                    // PendingIntents that differ only in extras would otherwise match and replace
                    // one another.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34178_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio34178_PlaylistManager.createLoadIntent(this, "Audio34178_playlist.json");
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                // With the cache service bound, the download starts directly;
                                // otherwise the same request goes out as a DOWNLOAD intent
                                // carrying the autoplay extras.
                                if (service != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", service);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getString(R.string.Audio34178_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio34178");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // A plain download with no autoplay; live streams and items that are not
                    // downloadable are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; nothing is sent otherwise.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                        playTrack(itemId);
                        getEventKey();
                        getString(R.string.Audio34178_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio34178");
                        break;
                    case 15:
                        playTrack(itemId);
                        getEventKey();
                        getString(R.string.Audio34178_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio34178");
                        break;
                    // Pause and stop apply only when this row is the current track of the
                    // service's list, and that list must be this screen's list.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    // Resets the saved position to 0. For the track now current in the service it
                    // also seeks to 0; for any other track only the cache's stored progress is
                    // cleared, which needs the cache service. Rows are redrawn only if something
                    // was reset.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                positionReset = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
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
            } else if (playlist != null) {
                // Group 6 opens the progress dialog, and onPrepareDialog for dialog 3 reads
                // pendingInfoItem and starts the fetch.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * This is the second gate of the sound flow. Without the storage permission, a rationale
     * dialog whose OK asks for the permission is shown, or the permission is requested directly;
     * both end in onRequestPermissionsResult, with the track kept in pendingPermissionTrack. With
     * the permission already granted, the sound is set now and the pending pair is cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int track) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The negative button and any other button drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio34178.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                setSystemSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setSystemSound(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a cancel by
     * back press or outside tap goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Uses the stored track rather than any data in the result. An empty grantResults, as when the
     * request is interrupted, sets nothing. The pending pair is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * This is the first gate: it explains the need, and OK opens the system page that lets this
     * package modify system settings. The answer comes back in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSet(int requestCode, int track) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before Android M this permission is granted at install time, so only M and later need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Callback from the info fetch listeners, which may run off the main thread, so all UI work is
     * posted to handler. The posted work closes the progress dialog, fills the info fields and
     * opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // No metadata, or the object empty() returns, shows the plain title. Otherwise
                    // a non-empty song title follows the track title after a blank line, and five
                    // status lines are built: online or offline from status, current and unique
                    // listeners, peak, maximum and bitrate.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + sep
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + sep
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + sep
                                + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Only the analytics label depends on the URL check.
                    if (hasNewInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * For example, with lastInvalidInfoUrl null any non-null URL counts as new; once it equals U,
     * U no longer does. A null URL never counts as new.
     */
    private boolean hasNewInfoUrl(String url) {
        return url != null && !url.equals(lastInvalidInfoUrl);
    }

    /**
     * Dialog 2 is the info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; both ways of closing it clear showingTrackInfo. Dialog 3 is the
     * indeterminate progress dialog, and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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

    /**
     * Runs each time showDialog is called, so dialog 2 is refilled from the fields and dialog 3
     * starts a new fetch every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section follows the same rule: null or empty text hides its heading,
                // divider line and text, and otherwise all three show. Only the title always
                // shows, with a placeholder when it is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;
                    TextView artistText;
                    TextView albumText;
                    TextView yearText;
                    TextView shoutcastText;
                    TextView descriptionText;

                    View descriptionHeading;
                    View descriptionLine;

                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                            // Scrolling is posted so it runs after the new text is laid out,
                            // because ScrollView clamps scrollTo to the current content height.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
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
                    return;
                } else {
                    return;
                }
            case 3:
                // Picks the fetcher by item kind. A live stream whose URL is not the last invalid
                // one gets a metadata fetch, and a live stream at that URL shows at once with
                // empty metadata. Other items read their tags from an asset or from a remote URI.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewInfoUrl(item.uri)) {
                            pendingInfoItem = item;
                            TrackInfoLoader.ResultListener streamListener = new Audio34178TrackDownloadListener(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }
                    pendingInfoItem = item;
                    MetadataCallback listener = new Audio34178TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder f and uri a give the asset path f/a; a null or
                            // empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio34178TrackInfoErrorTask(this, item));
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item, a failure task is posted and the error is logged to analytics.
                if (handler != null) {
                    handler.post(new Audio34178TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            default:
                return;
        }
    }

    /**
     * Back from the system settings page: if the permission is now granted and a request is
     * pending, the flow moves on to the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index with an
     * item, not a live stream, and telephony for ringtones; the first failure shows its toast. On
     * success SetRingtoneService does the work and reports through the broadcasts that
     * SetRingtoneReceiver is registered for.
     */
    private void setSystemSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String retVal;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                retVal = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retVal = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                retVal = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return retVal;
    }

    /**
     * Builds the listening_to text. Details in parentheses are joined with commas in the order
     * artist, album, year, skipping empty ones; for example, title T with artist A and year Y but
     * no album gives T (A, Y). A remote item appends a space and its URI. With no title the URI
     * stands alone, and with neither the text inside listening_to is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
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
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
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

    /**
     * Handles every control button. Prev and next act on the service only when it holds this list;
     * otherwise they just move the local cursor and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands over the whole list and starts the local current index, or index 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio34178_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34178");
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
                if (isPlaylistPlaying()) {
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
                if (isPlaylistPlaying()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles from OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
     * If the menu is not built yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call, since onStop drops it. With this list in the service,
     * seeking is enabled and, when a track is loaded, the range, times and title are set and the
     * one-second poll starts while playing. Otherwise the controls go idle: disabled bar, 0:00
     * times, the no-track title and no blinking.
     */
    private void updateMediaControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached, no status exists, or the
                    // status is still no-track, so text set by broadcasts is not overwritten on
                    // every refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this list; the time text
                // follows the thumb whenever a service is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                setPlayButtonVisibility(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON list, with maxAgeMillis as the maximum age. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.action.LOAD", null, this, Audio34178_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34178_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the current list through the manager's static field before the SAVE request, which
     * names the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.action.SAVE", null, this, Audio34178_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34178_playlist.json");
        Audio34178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when the service is playing this screen's list, and play shows in every
     * other case. For example, while another list plays, play is visible and pause is gone.
     */
    private void setPlayButtonVisibility(boolean isPlaying) {
        final boolean showPauseBtn = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseBtn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseBtn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. OFF and the default use controlColor, and the two
     * active modes use the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * A single Toast is reused, so quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the view is not found, because it is saved in instance state
     * and compared against no_track elsewhere.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Leaves the elapsed time visible after the blink stops, since the blink may have hidden it.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty key, and a file at the service's path for it.
     */
    private boolean isCachedFileAvailable(String key) {
        // Called from PlaylistCacheSyncTask's worker thread.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getPath(key)).exists();
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service is left alone when its list matches neither the old local list nor the new
        // one. When it matched the old list, no index is carried over. When it held an equal of
        // the new list, its current track is carried over: its own index if that still points at
        // its current item, otherwise a search of the new list by item and then by URI. For
        // example, with index -1 and the current item's URI U at position 4, index 4 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the list, put the stored modes on
     * it, sync the service, and refresh the rows and indicators; LOADED also saves the list again
     * and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean initializeService = true;
            if ("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The service gets the list directly only
                // when it is connected and holds no list or one equal to the old local list, so a
                // true initializeService implies audioService is non-null.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    initializeService = false;
                }
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio34178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved again after the modes have been put on it.
                    savePlaylist();
                    if (initializeService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateMediaControls();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    initializeService = false;
                }
                Playlist.RepeatMode restoredRepeatMode = getRepeatMode();
                Playlist.ShuffleMode restoredShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio34178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = restoredRepeatMode;
                    playlist.shuffleMode = restoredShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (initializeService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34178.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that has no enum constant; a missing STATUS
                // extra is ignored.
                String sStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    switch (PlaylistStatus.valueOf(sStatus)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Every broadcast is ignored unless the service holds this screen's list, so playback of
     * another list cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws on a null or
                // unknown name.
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at 0:00. Stopped resets
                    // progress and blanks any title other than no-track. Playing runs a full
                    // controls refresh, and Paused starts the blink. The rows are redrawn
                    // afterwards for every state.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        setPlayButtonVisibility(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayButtonVisibility(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updateMediaControls();
                        setPlayButtonVisibility(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        setPlayButtonVisibility(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty or missing text shows no-track. While the service is stopped with a real title
            // shown, new text is blanked instead.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlaying);
                return;
            }
            // TRACK_CHANGED takes no action here; ERROR puts its message in the title.
            if (!"com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Raw AsyncTask whose activity field must be set before execute, as startPlaylistCacheTask
     * does. doInBackground reads the activity's fields and calls the cache service from a worker
     * thread. It returns whether any entry changed, so onPostExecute redraws the rows only then.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio34178 activity;

        /**
         * Runs on the main thread. The isCancelled and recyclerView checks keep a stopped or
         * torn-down screen from being redrawn.
         */
        @Override
        protected final void onPostExecute(Object valueChanged) {
            Boolean changed = (Boolean) valueChanged;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each track's cache entry with the files on disk and with what the service is
         * doing. An entry marked cached loses that mark when caching is off or its file is gone. A
         * DOWNLOADED entry not yet marked gains the mark if its file exists, and otherwise drops
         * to NONE. The loop checks isCancelled before each track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean valueChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the service connected, the scan also starts queued downloads when
                // auto-download is on, and marks stale PLAYING or STREAMING entries on tracks that
                // are not current as STOPPED. It marks the current track STREAMING, PLAYING or
                // PAUSED.
                if (activity.audioService != null) {
                    boolean isNowPlayingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another list, the comparison runs against
                    // AudioItem.empty().
                    AudioItem nowPlayingTrack = isNowPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.isSameAs(nowPlayingTrack);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setInCache(uri, false);
                                        valueChanged = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    valueChanged = true;
                                }
                                CacheItem.CacheState cacheState = ci.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isNowPlayingList || !isNowPlaying)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    valueChanged = true;
                                }
                            }
                            if (isNowPlayingList && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // state and does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                valueChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the disk checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                valueChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(valueChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
