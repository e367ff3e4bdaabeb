/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track download and cache state. The
 * playlist is either built at once from four parallel resource arrays or, when those arrays mark
 * it expandable, loaded or expanded by Audio34194_PlaylistManager, which answers through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * broadcast receivers, and onStop undoes each step, so every service field and view reference can
 * be null between those calls and is checked before use. Player buttons, the options menu and the
 * per-track context menu become service intents, cache calls, a two-step track-info dialog, or a
 * set-as-sound flow that waits for permissions. The playlist field, the service references and the
 * saved shuffle and repeat preferences are the state these paths share.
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
 * Activity for a single audio playlist; it listens to its own track rows for clicks and context
 * menus, and to its player buttons through View.OnClickListener.
 */
public class Audio34194 extends AndromoActivity
        implements
                View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.TrackMenuListener,
                ContextMenuHelper.ContextMenuListener,
                ContextMenuHelper.ContextItemCallback {
	/**
	 * Last text written to the track title view; it is saved under "StatusText" so the title comes
	 * back after recreation, and other code compares it with the no_track string to decide whether
	 * to overwrite or clear the title.
	 */
	private String statusText;
    @Override
    protected final boolean isRootActivity() {
        return false;
    }
    private static boolean sFirstLaunch = true;
    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared static helper whether its feature is on for this activity, passing the
        // fixed key "none".
        return adHelper.isEnabled(this, "none");
    }
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; it can be null at any
     * time in between if the binder's reference is empty, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper adHelper
            = new AndromoActivity.ActivityHelper();
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true when the cache service connects and false when it disconnects; onStop unbinds the
     * cache connection without reading this flag.
     */
    private boolean cacheServiceBound;
    /**
     * Reference to the cache service; context-menu download, delete and reset actions fall back to
     * startService intents when it is still null.
     */
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static final String ACTIVITY_TITLE = "Audio";
    @Override
    protected final String getActivityType() {
        return ACTIVITY_TITLE;
    }
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * At most one cache scan is kept here: startPlaylistCacheTask cancels the previous one before
     * starting another, and onStop cancels it.
     */
    private Audio34194.CacheSyncTask cacheSyncTask;
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34194_activity_title);
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * View inflated for the track-info dialog; onSaveInstanceState reads its scroll position and
     * onPrepareDialog fills its sections.
     */
    private View trackInfoView;
    /**
     * The track-info values below are what the info dialog shows; each is written when a metadata
     * fetch finishes, saved in onSaveInstanceState and read back in onCreate, so an open dialog
     * survives rotation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The item for which metadata is being retrieved */
    AudioItem gettingTrackInfoItem;
    /**
     * The metadata fetch in progress for the info dialog, or null; it is cleared when a result
     * arrives and cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /** It is invalid to retrieve metadata from these sources */
    volatile String lastInvalidTrackUrl;
    /**
     * True when the resource arrays allow expansion; it chooses between the manager-driven load or
     * expand and building the list at once, and it makes onStop save the list and onRestart reload
     * it.
     */
    private boolean playlistIsExpandable;
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    /**
     * When set, the first track plays as soon as both the playlist and the service are ready; the
     * service connection and updatePlaylistView each clear it after use.
     */
    private boolean startPlaybackOnLoad;
    /**
     * Set true only while the framework is retaining state for a configuration change, and reset
     * to false in every onPause.
     */
    private boolean retainingForConfigChange;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu created its item;
     * onCreateOptionsMenu starts the spinner then and startRefreshSpinner clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist shown by this activity; it may be replaced by the instance the service already
     * holds, or by one delivered by the playlist manager.
     */
    private Playlist playlist;
    private TrackInfoLoader playlistLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index handed to TrackLabels.getLabel for the fallback share text when no title can be
     * built.
     */
    int playingTrackIndex = -1;
    /**
     * pendingPermissionType and pendingPermissionTrack remember which sound type and track the
     * user chose while a permission dialog or the system write-settings screen is open; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionType = -1;   //-1 = none
    private int pendingPermissionTrack = -1;
    /**
     * The three sound types are also used as the request codes passed to requestPermissions, so
     * onRequestPermissionsResult can switch on the request code to learn which sound to set.
     */
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    private static final int PERMISSION_TYPE_NOTIFY_SOUND = 2;
    private static final int PERMISSION_TYPE_ALARM_SOUND = 3;
    /**
     * Context-menu group ids: each menu item carries one of these as its group and the track index
     * as its item id, so onContextItemSelected recovers both the action and the track from a
     * single MenuItem.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_FROM_CLOUD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Ids for the managed dialogs: showDialog calls onCreateDialog once per id and onPrepareDialog
     * on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms is 24 hours; a saved playlist file older than this is not accepted when
     * loading.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    private static final String ACTIVITY_EVENT_TYPE = "Audio";
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    private int controlsBackgroundColor;
    /**
     * Placeholder colours until applyThemeColors reads the toolbar theme or is given an explicit
     * colour.
     */
    private int primaryThemeColor = -536870913;
    private int secondaryThemeColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected; bindingPending covers the time between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * These four flags decide which optional entries the track context menu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options menu keeps its share item as an always-shown action or removes
     * it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Blink phase for the current-time view, flipped by each timeBlinker tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted here run on that thread;
     * metadata callbacks use it to update dialogs from background work.
     */
    private final Handler mainHandler = new Handler();
    private int lastDisplayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra; it is played once, by whichever of the
     * service connection or updatePlaylistView first finds both the playlist and the service
     * present, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Binding to the player service: on connect it settles which playlist object the service and
     * this activity share, then performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference, which get() may return as null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // If the service is already paused on this playlist, the current-time view starts
            // blinking right away, as it does after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState playerState = audioService.getState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null)
                        timeBlinker.start();
                }
            }
            // When the service has no playlist it takes this one; when it already holds the same
            // playlist, this activity adopts the service's instance so the current index and
            // playback state agree; any other playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    //Set the playlist in the service to the one in use by this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(activePlaylist)) {
                    playlist = activePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // Auto-play only starts when the service is stopped or paused on a different
                // playlist, so playback of this list is not restarted; for example, a service
                // paused on this same playlist skips playTrack, yet the index is still cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
            // Both indicators are repainted from the saved preferences once the service is known.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service: on connect it selects the shared cache file, loads this
     * activity's own cache file for merging, and then starts a scan of the playlist against the
     * cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio34194_cache.dat");
            startPlaylistCacheTask();
        }
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The loader depends on the cache service, so it is dropped when that service goes
            // away.
            playlistLoader = null;
        }
    };
    /**
     * Each tick shows or hides the current-time view: with timeBlinkOn false the view is hidden
     * and the flag flips to true, so the next tick shows it again.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service position and reposts itself every 1000 ms
     * while the service is playing; it stops once playback stops or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int seek = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar gets -1 and the time text
                // reads "0:00".
                if (seek != -1) {
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.format(seek));
                } else {
                    seekBar.setProgress(seek);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must exist before onStart registers receivers on it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setActivityTitle(
                R.string.Audio34194_activity_title);
        // The stub is replaced by the music controls layout; NO_ID as the inflated id lets the
        // inflated view keep its own id, so later lookups by R.id.music_controls and the button
        // ids still work.
        ViewStub bannerStub = (ViewStub) findViewById(R.id.music_controls);
        if (bannerStub != null) {
            bannerStub.setLayoutResource(R.layout.music_controls);
            bannerStub.setInflatedId(View.NO_ID);
            View banner = bannerStub.inflate();
            if (banner == null)
                bannerStub.setVisibility(View.GONE);
        }
        // Play and pause are cached in fields because setPlayPauseVisibility toggles them often;
        // the other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The recycler is used without a null check here and in later code, so the layout must
        // contain R.id.recycler.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(playlistLayoutManager);
        boolean stateRestored = false;
        // stateRestored becomes true only when a track-info fetch was in progress at save time; it
        // later forces a fresh load of the playlist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidTrackUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                stateRestored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title text is shown at once, before the service connects and
            // updatePlayerControls runs.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // An "AutoPlayTrack" extra of -1, or a missing one, means nothing plays on its own.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackOnLoad = false;
        // If the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast delivers the list to PlaylistManagerReceiver.
        boolean restoringPlaylist = Audio34194_PlaylistManager.isLoadingOrExpanding(this);
        if (!restoringPlaylist) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio34194_track_types, R.array.Audio34194_track_files);
            // With a dialog to restore, maxAge 0 is passed to loadPlaylist; otherwise a saved file
            // up to 86,400,000 ms old is used.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                //Playlist is expandable, so load it from disk
                loadPlaylist(stateRestored || showingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                //Playlist can't be expanded
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A playlist that cannot be expanded is built straight from the four parallel
                // resource arrays, so it is ready in onCreate with no service round trip.
                expander.path = "Audio34194/playlist_254216_214224_34194";
                expander = expander.addTracks(this,
                        R.array.Audio34194_track_files,
                        R.array.Audio34194_track_titles,
                        R.array.Audio34194_track_descriptions,
                        R.array.Audio34194_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Set the playlist shuffle and repeat modes based on saved user preferences
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; expandPlaylist sets the same path and
                // id on the list it hands to the manager.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            // With no saved state the expandable flags are recomputed; a non-null bundle already
            // restored them above.
            if (savedInstanceState == null) {
                //The activity was recreated while the playlist manager is busy
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio34194_track_types, R.array.Audio34194_track_files);
            }
            // The spinner is shown only while expanding, not while merely loading.
            if (Audio34194_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastDisplayRotation = display.getRotation();
        // -1 tells applyThemeColors to take the colour from the toolbar theme.
        applyThemeColors(-1);
    }
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Out-of-range indexes and a missing playlist produce no menu at all.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // Each entry uses its group as the action and the track index as its item id.
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs telephony, judged by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(MENU_GROUP_RINGTONE, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled)
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled)
            menu.add(MENU_GROUP_ALARM_SOUND, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        // Cache entries are chosen by the adapter, which is told whether this row is the track the
        // service is currently on.
        PlaylistAdapter.addCacheMenuItems(menu, trackIndex, audioItem, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex));
        if (shareEnabled)
            menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                    R.string.audio_context_menu_share);
    }
    /**
     * Colours the player controls: primaryThemeColor is either the given colour or, for -1, the
     * text colour of the toolbar theme; secondaryThemeColor is the theme's inactive colour derived
     * from it and is used for shuffle and repeat when they are off.
     */
    private void applyThemeColors(int controlsDefaultColor) {
        // With -1 and no toolbar theme attribute, primaryThemeColor keeps its previous value.
        if (controlsDefaultColor == -1) {
            int toolbarThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                Context toolbarPrimaryOrAccentColor = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
                primaryThemeColor = ThemeUtils.getTextColor(toolbarPrimaryOrAccentColor);
            }
        } else
            primaryThemeColor = controlsDefaultColor;
        // If there is no toolbar theme, the secondary colour equals the primary.
        secondaryThemeColor = primaryThemeColor;
        int toolbarThemeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            Context toolbarPrimaryOrAccentColor = ThemeUtils.getThemedContext(this, toolbarThemeResourceId);
            secondaryThemeColor = ThemeUtils.getInactiveColor(toolbarPrimaryOrAccentColor, primaryThemeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryThemeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryThemeColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryThemeColor);
    }
    /**
     * A controls colour of -1 leaves the background unchanged, and textAndIconColor, which may
     * also be -1, goes on to applyThemeColors.
     */
    @Override
    protected final void applyColors(int controlsDefaultColor, int textAndIconColor) {
        if (controlsDefaultColor != -1) {
            controlsBackgroundColor = controlsDefaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(textAndIconColor);
    }
    /**
     * Builds "audio_event" from the lower-cased event type.
     */
    private static String getEventKey() {
        return ACTIVITY_EVENT_TYPE.toLowerCase() + "_event";
    }
    /**
     * Binds the player service if no binding exists or is pending, starts and binds the cache
     * service, and registers the three local receivers; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // bindingPending is set before bindService so a second onStart before the connection
        // arrives does not bind again.
        if (!serviceBound && !bindingPending) {
		    bindingPending = true;
            Intent bindIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The start intent asks the service for player type 0, the same type written to
            // audioService.playerType elsewhere in this class.
            bindIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        // Receivers are registered only when their field is null; onStop unregisters them and
        // nulls the fields, so each start registers them once.
        if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter plReceiverFilter
                    = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plReceiverFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plReceiverFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plReceiverFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plReceiverFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.ERROR");
            plReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plReceiverFilter);
        }
        // Until the service connects this shows the disabled, no-track state.
        updatePlayerControls();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: a finished expansion is run again and a saved
        // list is reloaded with the 24-hour limit; other statuses need no action.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio34194_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Keeps the list scroll position and playback index so updatePlaylistView can scroll back.
        savePlaylistPosition();
        retainingForConfigChange = false;
    }
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }
    @Override
	protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding.
        if (playlistIsExpandable && !Audio34194_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToDisk();
        // A cancelled scan sees isCancelled in its loop and skips the adapter refresh in
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindingPending counts too, because a binding made by bindService must be undone even
        // before it has connected.
        if (serviceBound || bindingPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
            bindingPending = false;
		}
        // The cache service was started as well, so unbinding does not end its downloads.
        unbindService(cacheServiceConnection);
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
        // Dropping these makes progressUpdater stop reposting and forces the views to be looked up
        // again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
	}
    @Override
    protected void onDestroy() {
        // Any metadata fetch is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        // The blinker would otherwise keep toggling the time view.
        if (timeBlinker != null) {
            timeBlinker.stop();
        }
        super.onDestroy();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is running; its presence in onCreate means the
        // fetch must restart.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastInvalidTrackUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is visible; otherwise the value
        // read earlier is saved.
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
	}
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}
    /**
     * Asks the playlist manager to expand the resource-defined list and save the result: it first
     * stores a placeholder built with the same path, id and modes as the manager's current list,
     * then passes the resource array ids and file name as extras and shows the refresh spinner
     * until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio34194_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio34194/playlist_254216_214224_34194";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // The manager receives the list through this static setter rather than through the intent.
        Audio34194_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio34194_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio34194_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio34194_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio34194_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34194_playlist.json");
        // Requests a save after expansion, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            // cancel(true) only asks the old task to stop; its loop checks isCancelled on each
            // item.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Attaches the playlist to the recycler, creating the adapter the first time, starts a cache
     * scan, scrolls back to the saved first row, and then runs any pending auto-play once the
     * service is also known.
     */
    private void updatePlaylistView() {
        if (playlistRecycler == null)
            return;
        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
        if (adapter == null)
            playlistRecycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio34194));
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistRecycler.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        startPlaylistCacheTask();
        // getPreferences is private to this activity, unlike getPrefs, and holds the "listIndex"
        // written by savePlaylistPosition.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
                playlistLayoutManager.scrollToPosition(firstPosition);
        }
        // Auto-play waits for both a playlist and a service; the service connection callback
        // covers the case where the service arrives later.
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrackIndex >= 0) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Same rule as on service connect: play only if stopped, or paused on another
            // playlist; for example, a service paused on this list keeps its position.
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                playTrack(autoPlayTrackIndex);
            autoPlayTrackIndex = -1;
            startPlaybackOnLoad = false;
        } else if (startPlaybackOnLoad) {
            boolean alreadyPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                playTrack(0);
            startPlaybackOnLoad = false;
        }
    }
    @Override
    public final void onTrackClicked(int listIndex) {
        // Negative indexes are ignored.
        if (listIndex < 0)
            return;
        playTrack(listIndex);
        getEventKey();
        getString(R.string.Audio34194_activity_title);
        Analytics.trackEvent(ACTIVITY_EVENT_TYPE, "Play", "Audio34194");
    }
    /**
     * Starts one track: the playlist index moves first even if playback cannot start, then the
     * service gets this playlist and a play intent carrying the index, and the service is bound
     * again if the binding had been dropped.
     */
    private void playTrack(int trackIndex) {
	    if (playlist != null)
	        playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
	    // Without an adapter item or a service, only the index change above takes effect.
	    if (audioItem == null || audioService == null)
            return;
        //Set the playlist in the service to the one in use by this activity
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Nulling the title view makes the next updatePlayerControls rewrite the title with the
        // new track's text.
        trackTitleView = null;
        if (!serviceBound) {
            bindingPending = true;
            // If the binding was dropped, the play intent itself is used to bind again, and
            // bindingPending marks it.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            updatePlayerControls();
    }
    /**
     * Shared preferences file that stores the shuffle and repeat modes under "PLAYLIST_MODE" and
     * "REPEAT_MODE".
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies a repeat mode to the service, the local playlist, the indicator and the preferences;
     * a null or empty message shows no toast, which is how menu selections stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showStatusToast(message);
    }
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist; choosing SHUFFLE
     * reorders the local list, and the service list is shuffled only if its order then differs
     * from the local one, so a shared list is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showStatusToast(message);
    }
    /**
     * Reads the saved repeat mode with OFF as default; the fallbacks below are reached only when
     * the preferences object is null, and a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Reads the saved shuffle mode with SEQUENTIAL as default; as in getRepeatMode, the fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * Stores the first fully visible row, the playback state name and the current track; with no
     * fully visible row RecyclerView returns NO_POSITION, which is stored as 0.
     */
    private void savePlaylistPosition() {
        if (playlistLayoutManager == null)
            return;
        int firstVisibleListItem
                = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleListItem == RecyclerView.NO_POSITION)
            firstVisibleListItem = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisibleListItem);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        // A visible share item is forced into the action bar with its icon; otherwise it is
        // removed.
        if (shareMenuVisible) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry matching the saved mode is checked: SEQUENTIAL checks "off" and any
        // other mode checks "on".
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode loopMode = getPlaylistMode();
                MenuItem childItem = submenu.findItem(loopMode ==
                                Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (childItem != null)
                    childItem.setChecked(true);
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem childItem;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the "off" entry.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        childItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        childItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        childItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (childItem != null)
                    childItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // The shuffle cases leave itemHandled false, so the selection is also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied only once a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio34194_activity_title);
                Analytics.trackEvent(ACTIVITY_EVENT_TYPE, "Refresh", "Audio34194");
                Analytics.trackEvent(ACTIVITY_EVENT_TYPE, "Refresh", null);
                itemHandled = true;
                break;
            // Share text starts from the service's now-playing text, unless it equals the no_track
            // string, and a remote item's URI is appended; without a service track it uses the
            // playlist's current item, and an empty result falls back to a label for
            // playingTrackIndex.
            case R.id.share:
                itemHandled = true;
                String shareExtra = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareExtra = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        //This is a remote audio stream
                        if (shareExtra.length() > 0)
                            shareExtra += " ";
                        shareExtra += audioItem.uri;  //Include the URL for livestreams
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareExtra = getNowPlayingText(playlist.getCurrentItem());
                if (shareExtra.length() == 0)
                    shareExtra = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, playingTrackIndex));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareExtra);
                startActivity(intent);
                break;
            default:
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }
    /**
     * True only when the service holds the same playlist as this activity; many controls check
     * this so they act only on this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null)
            return false;
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(servicePlaylist);
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        //Get the context menu item that was selected
        boolean useParentHandler = item.getItemId() == -1;
        if (useParentHandler)
            return super.onContextItemSelected(item);
        int trackIndex = item.getItemId();
        switch (item.getGroupId()) {
            // Play from cloud: the item is downloaded and the cache service plays it afterwards
            // through a PendingIntent that wraps a PLAY intent for the player service; a second
            // PendingIntent lets that service reload this playlist from its JSON file.
            case MENU_GROUP_PLAY_FROM_CLOUD:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null
                            && playItem.isDownloadable()
                            && !playItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the two are not merged into one by the system.
                        int requestCode = RequestCodes.next();
                        Intent serviceIntent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        Playlist servicePlaylist = playlist;
                        if (servicePlaylist != null)
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    servicePlaylist.id);
                        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio34194_PlaylistManager.getActionPrefix());
                        String title = playItem.title;
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        Intent managerIntent = Audio34194_PlaylistManager.createLoadIntent(
                                this,
                                "Audio34194_playlist.json");
                        PendingIntent managerPendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerIntent, PendingIntent.FLAG_IMMUTABLE);
                        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", managerPendingIntent);
                        PendingIntent pendingServiceIntent = PendingIntent.getService(this,
                                requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingServiceIntent != null) {
                            // The bound cache service is called directly; without it a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        playItem.uri,
                                        false,
                                        true,
                                        pendingServiceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingServiceIntent);
                                startService(downloadIntent);
                            }
                            getEventKey();
                            getString(R.string.Audio34194_activity_title);
                            Analytics.trackEvent(ACTIVITY_EVENT_TYPE, "Play", "Audio34194");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                // A plain download without autoplay; live streams and items that are not
                // downloadable are skipped.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null
                            && downloadItem.isDownloadable()
                            && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null
                        && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Opening the progress dialog starts the fetch, because onPrepareDialog reads
            // gettingTrackInfoItem and starts the fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_STREAM:
                playTrack(trackIndex);
                getEventKey();
                getString(R.string.Audio34194_activity_title);
                Analytics.trackEvent(ACTIVITY_EVENT_TYPE, "Play", "Audio34194");
                break;
            case MENU_GROUP_PLAY:
                playTrack(trackIndex);
                getEventKey();
                getString(R.string.Audio34194_activity_title);
                Analytics.trackEvent(ACTIVITY_EVENT_TYPE, "Play", "Audio34194");
                break;
            // Pause and stop act only when this row is the service's current track in this same
            // playlist.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingThisTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingThisTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the saved progress to 0 and, for the playing track, also seeks the service to
            // 0; the adapter is refreshed only if something was reset.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean positionReset = false;
                    if (playingThisTrack) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_DELETE_DOWNLOAD:
                // Deletes the cached file through the bound service or, when it is missing,
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Setting a sound needs write-settings access first and then storage permission;
            // onActivityResult resumes the choice after the settings screen.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setItemAsSoundWithPermission(PERMISSION_TYPE_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, trackIndex);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setItemAsSoundWithPermission(PERMISSION_TYPE_NOTIFY_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFY_SOUND, trackIndex);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setItemAsSoundWithPermission(PERMISSION_TYPE_ALARM_SOUND, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSION_TYPE_ALARM_SOUND, trackIndex);
                }
                break;
            // Shares the selected track's text; getNowPlayingText always adds the listening_to
            // wording, and the fallback applies when the result is empty.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist == null)
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    else {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, playingTrackIndex));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            default:
                //Let the parent handle any unknown items
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Second permission step for setting a sound: with storage permission granted the sound is set
     * now; otherwise the type and track are stored and permission is requested, with the type as
     * request code, after a rationale dialog if the system asks for one.
     */
    private void setItemAsSoundWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button requests permission; any other button
                                // clears the pending choice.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio34194.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case PERMISSION_TYPE_RINGTONE:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_TYPE_NOTIFY_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_TYPE_ALARM_SOUND:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The pending choice is cleared once the sound has been handed off.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }
    /**
     * Shows a rationale with OK and Cancel wired to the same listener, which tells them apart by
     * the button code; dismissing the dialog calls the cancel listener.
     */
    private void showPermissionRationale(
            String rationale,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }
    /**
     * The request code is the sound type stored earlier, so each case sets that sound for the
     * pending track when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case PERMISSION_TYPE_NOTIFY_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
            } break;
            case PERMISSION_TYPE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending choice is cleared whatever the outcome, including request codes passed to
        // the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    /**
     * First permission step: stores the choice and, when the user accepts, opens the system screen
     * for this package's write-settings access, whose result comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings grant, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }
    /**
     * Called with the result of a stream metadata fetch; it clears the fetch state and, on the
     * main thread, replaces the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Null or empty metadata shows only the item title with no stream section.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String LINE_SEPARATOR = System.getProperty("line.separator");
                        // A song title is added under the item title after a blank line, for
                        // example the title followed by two line separators and then the song
                        // title.
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + LINE_SEPARATOR + LINE_SEPARATOR
                                    + metadata.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + LINE_SEPARATOR
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                        + LINE_SEPARATOR
                                        + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners)
                                        + LINE_SEPARATOR
                                        + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners)
                                        + LINE_SEPARATOR
                                        + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Only the analytics label depends on whether the URI differs from the last
                    // invalid one.
                    if (isUrlChanged(audioItem.uri))
                        Analytics.trackEvent(ACTIVITY_EVENT_TYPE,
                                "Show Track Info", "Valid 7.html");
                    else
                        Analytics.trackEvent(ACTIVITY_EVENT_TYPE,
                                "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }
    /**
     * Null URIs count as unchanged, so they never start a stream fetch.
     */
    private boolean isUrlChanged(String sourceUrl) {
        return sourceUrl != null && !sourceUrl.equals(lastInvalidTrackUrl);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            // Both buttons and cancel clear showingTrackInfo, so a later save and restore does not
            // reopen the dialog.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                   showingTrackInfo = false;
                               }
                           })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public final void onCancel(DialogInterface dialogInterface) {
                                   showingTrackInfo = false;
                               }
                           })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, but only
                // while a task is still running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section is filled only when its value is non-empty; otherwise its heading,
                // divider and text are hidden, and an empty title shows the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog lays out
                            // its text.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                // Chooses how to fetch info for the pending item: a live stream with a URI other
                // than the last invalid one uses MetadataFetchTask, an asset uses AssetInfoTask,
                // and any other item uses RemoteInfoTask.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        //Audio source is an Internet Live Stream
                        if (isUrlChanged(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            TrackInfoLoader.ResultListener metadataFetchListener
                                    = new Audio34194TrackDownloadListener(this, audioItem);
                            MetadataFetchTask fetchTask
                                    = new MetadataFetchTask(metadataFetchListener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                        } else
                            showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    } else {
                        gettingTrackInfoItem = audioItem;
                        MetadataCallback infoFetchListener
                                = new MetadataCallback() {
                            // Runs when the fetch finishes; it clears the task, then on the main
                            // thread swaps the progress dialog for the info dialog, using the
                            // item's own title and description when no metadata came back.
                            @Override
                            public final void onMetadata(final TrackMetadata trackInfo) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            if (trackInfo == null) {
                                                trackInfoTitle = audioItem.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = audioItem.description;
                                            } else {
                                                trackInfoTitle = trackInfo.title;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoYear = trackInfo.year;
                                                trackInfoDescription = audioItem.description;
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoFetchListener);
                            trackInfoTask = assetTask;
                            try {
                                // Assets may sit in the playlist's folder: folder "audio" with URI
                                // "a.mp3" opens "audio/a.mp3", while a null or empty folder opens
                                // the URI alone.
                                String sourceFolder = playlist != null ? playlist.folder : null;
                                String sourceFilename = audioItem.uri;
                                String sourceFullName = sourceFilename;
                                if (sourceFolder != null && !"".equals(sourceFolder))
                                    sourceFullName = sourceFolder + "/" + sourceFilename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(sourceFullName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoTitle = audioItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            //Remote 7.html track info file
                            RemoteInfoTask downloadTask
                                    = new RemoteInfoTask(infoFetchListener);
                            trackInfoTask = downloadTask;
                            downloadTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed and an error toast is
                    // shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio34194.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    Analytics.trackEvent(ACTIVITY_EVENT_TYPE,
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // The settings screen returns no grant result, so access is checked again; if
                // granted, the stored choice goes on to the storage step, otherwise it is cleared.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 &&
                            pendingPermissionTrack != -1) {
                        setItemAsSoundWithPermission(pendingPermissionType,
                                pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * A missing telephony manager is treated as having phone service; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound; it needs
     * mounted external storage, a valid index and a non-stream item, and a ringtone also needs
     * phone service.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    //Don't try to set as ringtone without phone service
                    if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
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
            String text = getString(
                R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String typeString;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }
        return typeString;
    }
    /**
     * Builds the listening_to text: an untitled item uses its URI; a titled one adds album, artist
     * and year in brackets, for example "Song (Album, Artist, 1999)" or "Song (Artist)", and a
     * remote item has its URI appended.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle == null || trackTitle.length() == 0)
                    && (audioItem.uri != null && audioItem.uri.length() > 0))
                nowPlayingText = audioItem.uri;
            else if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlayingText += trackAlbum;
                        if (hasArtist) {
                            nowPlayingText += ", " + trackArtist;
                        }
                        if (hasYear)
                            nowPlayingText += ", " + trackYear;
                    } else if (hasArtist) {
                        nowPlayingText += trackArtist;
                        if (hasYear)
                            nowPlayingText += ", " + trackYear;
                    } else if (hasYear)
                        nowPlayingText += trackYear;
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = trackTitle;
                }
                if (audioItem.isRemote()) {
                    //This is a remote audio stream
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;  //Include the URL for livestreams
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }
    @Override
    protected void onUserLeaveHint() {

    }
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                // Play hands this activity's playlist to the service and resumes at the current
                // index, or at 0 without a playlist.
                if (audioService != null) {
                    //Set the playlist in the service to the one in use by this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio34194_activity_title);
                    Analytics.trackEvent(ACTIVITY_EVENT_TYPE, "Play", "Audio34194");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays this playlist it moves the track; otherwise only the
                // local index moves and the rows redraw.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms with a
                // toast.
                Playlist.ShuffleMode loopMode = getPlaylistMode();
                if (loopMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }
    /**
     * If the refresh item exists its action view is expanded now; otherwise startProgressWhenReady
     * defers this to onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }
    /**
     * Syncs the controls with the service: without a service playing this playlist it resets
     * everything to the no-track state; otherwise it sets range, position, times and title, starts
     * progress updates while playing, and attaches the seek listener.
     */
    private void updatePlayerControls() {
        // seekBar is looked up again each time because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int seekMax = audioService.getDuration();
            seekBar.setMax(seekMax);
            // The title is rewritten only when the view was dropped or shows nothing or no_track,
            // so an error or status text already shown stays.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int seek = audioService.getCurrentPosition();
            // -1 from the service means no position yet, shown as 0 and "0:00".
            if (seek != -1) {
                seekBar.setProgress(seek);
                setCurrentTimeText(TimeFormatter.format(seek));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1)
                setTotalTimeText(TimeFormatter.format(duration));
            else
                setTotalTimeText("0:00");
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000L);
        } else
            seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // User drags seek the service only while it plays this playlist, but the time text
                // follows the drag in any case.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        setPlayPauseVisibility(audioService.isPlaying());
    }
    /**
     * Asks the playlist manager to load the saved JSON file; maxAge limits how old a saved file
     * may be, and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.action.LOAD",
                null, this, Audio34194_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34194_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    private void savePlaylistToDisk() {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.action.SAVE",
                null, this, Audio34194_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34194_playlist.json");
        // The list to save goes to the manager through its static field before the service starts.
        Audio34194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    private void setPlayPauseVisibility(boolean isPlaying) {
        // Pause shows only when the service is playing this activity's playlist; in every other
        // case play is shown.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE keeps the current drawable and only switches to the primary colour.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF and unknown modes use the plain icon in the secondary colour; ONE_TRACK switches to the
     * repeat-one icon, and ALL_TRACKS keeps the plain icon, both in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void showStatusToast(final String message) {
        if (message == null || message.length() <= 0)
            return;
        // One toast is reused, so quick taps replace its text instead of queueing new toasts.
        if (statusToast == null)
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }
    private void setTotalTimeText(final String message) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(message);
    }
    private void setCurrentTimeText(final String message) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }
    private void setTrackTitleText(final String message) {
        // The text is recorded even if the view is missing, so it can be saved and shown later.
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }
    private void stopTimeBlink() {
        // Leaves the time view visible, since a stop may land on the hidden phase of the blink.
        if (timeBlinker == null || currentTimeView == null)
            return;
        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
    /** Carries the service's current track and state over to a newly loaded playlist. */
    private void restorePlaylistState(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService == null || newPlaylist == null)
            return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // If the service already holds something matching the old list, only the state is
            // copied; if it holds some other unrelated playlist, the method returns and leaves the
            // service alone.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;
                // The service's index is trusted only if its item matches what the service is
                // playing; otherwise the new list is searched for that item, then for its URI, for
                // example -1 from indexOf followed by index 3 from indexOfUri.
                int trackIndex = servicePlaylist.getCurrentIndex();
                if (trackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1)
                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                    } else
                        trackIndex = -1;
                }
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }
            // The playback state goes with the new list even when no index was found.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }
    /**
     * Receives player broadcasts and updates the controls, but ignores all of them unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String sPlayerState
                        = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra is parsed by enum name.
                AudioService.PlaybackState playerState
                        = AudioService.PlaybackState.valueOf(sPlayerState);
                switch (playerState) {
                    case Playing:
                        updatePlayerControls();
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitleText(nowPlayingText);
                        }
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // A stop resets position and buttons and clears the title, unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                }
                // Rows are redrawn after each state change so per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; non-empty text is blanked when the service is stopped
                // and the title is not already no_track, matching the Stopped handling.
                String nowPlayingText = intent.getStringExtra(
                        "com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null) {
                        if (audioService.getState()
                                == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Errors from the service replace the title text.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }
    /**
     * Background scan that reconciles cache entries with the playlist: it checks cached files
     * against the disk, promotes or clears finished downloads, starts queued downloads when
     * auto-download is on, clears stale playing marks, and marks the item the service is on; it
     * returns whether anything changed so onPostExecute refreshes the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Without a playlist or cache service there is nothing to compare, and false is
            // returned.
            if (playlist == null ||
                    audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
                return new Boolean(false);
            }
            boolean changed = false;
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (audioService != null) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                // When the service is on another playlist, every item is compared against
                // AudioItem.empty().
                AudioItem radioItem = playingCurrent
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                int length = playlist.size();
                for (int i = 0; i < length && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.uri;
                    boolean isCurrent = item.isSameAs(radioItem);
                    if (audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = audioCacheService.getItem(url);
                        // A cached entry stays cached only while caching is enabled and its file
                        // exists; for example, with caching disabled every cached entry is marked
                        // as not in the cache.
                        if (cacheItem.cached) {
                            boolean fileExists = keepCached &&
                                    audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getPath(url)).exists();
                            if (!fileExists) {
                                audioCacheService.setInCache(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = keepCached &&
                                    audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getPath(url)).exists();
                            if (fileExists)
                                audioCacheService.setInCache(url, true);
                            else
                                audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                                audioCacheService.download(item.uri, false);
                        } else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!playingCurrent || !isCurrent) {
                                //Old status from a previous item
                                audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current item's state follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused.
                    if (playingCurrent && isCurrent) {
                        //Status for the current item
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (audioService.isPaused()) {
                            audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                int length = playlist.size();
                for (int i = 0; i < length && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.uri;
                    if (audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            boolean fileExists = keepCached &&
                                    audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getPath(url)).exists();
                            if (!fileExists) {
                                audioCacheService.setInCache(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = keepCached &&
                                    audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getPath(url)).exists();
                            if (fileExists)
                                audioCacheService.setInCache(url, true);
                            else
                                audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // The adapter is refreshed only for a scan that was not cancelled and found a change.
            if (!isCancelled() && changed) {
                if (playlistRecycler != null) {
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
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
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Receives playlist manager results: a loaded or expanded list replaces the current one, keeps
     * the saved shuffle and repeat modes, takes over the service's track and state, and is shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service with the old list; a service with no playlist counts as playing it.
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio34194_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved back to disk at once.
                    savePlaylistToDisk();
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerControls();
                    // A service paused on this list starts the time blink, as in the service
                    // connection.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState playerState
                                = audioService.getState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null)
                                timeBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Playlist was not saved from an earlier session
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Same handling as a load, but with no save, since the expand request already
                // asked the manager to save.
                Playlist newPlaylist = Audio34194_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    updatePlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even if no playlist was delivered.
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34194.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // Only an expanding error needs the refresh spinner stopped; loading and
                    // saving errors need no change in the views.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                                stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
