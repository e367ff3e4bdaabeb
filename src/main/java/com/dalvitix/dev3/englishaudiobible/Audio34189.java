/*
 * Runs the playlist screen: it lists tracks in a RecyclerView, drives an AudioService for playback
 * and an AudioCacheService for downloads, and offers track info, sharing and set-as-sound actions.
 * onStart binds both services and registers three local receivers, and onStop undoes all of it,
 * while connections, receivers and user actions all read and replace the shared playlist field. A
 * plain playlist is built at once from resource arrays. An expandable one is loaded or expanded by
 * Audio34189_PlaylistManager and installed from its broadcasts. For track info, preparing the
 * progress dialog starts a fetch, and showTrackInfo fills the fields the info dialog reads.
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
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * The activity is itself the click listener for the control buttons and the track-click,
 * track-menu and context-menu listener. The adapter and the menu helper therefore call straight
 * back into the methods below.
 */
public class Audio34189 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.TrackClickListener,
                   PlaylistAdapter.TrackMenuListener,
                   ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    private static boolean autoStartEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper, including an instance recreated
     * after a configuration change; isHelperEnabled asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Mirror of the title in the controls. It is written only through setTrackTitle, saved as
     * "StatusText", and compared with the no_track string to decide whether a service title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. A null value means no
     * player can be reached, so nearly every playback path checks it first.
     */
    private AudioService audioService;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView in pixels, reapplied after layout by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what the info dialog shows. Every writer sets all of them
     * before the dialog opens, and a null or empty value hides its row, except the title, which
     * falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set when track info is chosen and cleared by
     * showTrackInfo, a cancel or a failure, and it is saved as "GettingTrackInfo" so the fetch can
     * restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another; a
     * live-stream uri equal to it skips the server metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. The list
     * then arrives by broadcast, is refreshed in onRestart and saved in onStop, and the flag is
     * saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0. onServiceConnected or bindPlaylistAdapter honours it once both a
     * playlist and a service exist, and then clears it.
     */
    private boolean pendingAutoPlay;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner request arrives before the refresh menu item exists. It is replayed by
     * onCreateOptionsMenu and saved as "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * True from the moment the info fields are filled until the info dialog is confirmed or
     * cancelled. It gates onPrepareDialog and decides whether the scroll offset is read when state
     * is saved.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. The manager broadcasts replace it, and
     * onServiceConnected swaps in the service's own object when both represent the same list.
     */
    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Passed to TrackLabels.getLabel when a share action builds no text of its own; it starts at
     * -1.
     */
    int trackIndex = -1;

    /**
     * Cached views. seekBar and titleView are dropped in onStop, and titleView also in playTrack,
     * so they are looked up again when next needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Non-null once the cache service connects. Cache actions use it directly when set and
     * otherwise send started-service intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * At most one cache scan runs: starting a new one cancels the old, and onStop cancels the
     * current one.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Process-local broadcasts; it is created in onCreate, before onStart registers the three
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamSource = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Both colours start at the same fixed value until applyThemeColors replaces them from the
     * theme or a custom colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int controlsBackgroundColor;
    /**
     * serviceBound becomes true only in onServiceConnected, and bindRequested marks a bind call
     * whose connection may not have arrived yet. onStop unbinds when either is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which actions the track context menu offers. Ringtone, notification and
     * alarm start off, sharing starts on, and each handler checks its flag again when the item is
     * chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether the toolbar share item is kept as an always-visible action or removed from
     * the menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility applied on the next blink tick; it is flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so
     * everything posted to it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, where -1 means no request; it is consumed once
     * the service and playlist are both ready.
     */
    private int autoPlayTrackIndex = -1;
    private static final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
    /**
     * A set-as-sound request is parked here while a permission dialog or the settings screen is in
     * front; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Dialog ids for showDialog and removeDialog: 3 is the indeterminate progress dialog shown
     * while info is fetched, and 2 is the dialog that shows the info.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * These codes serve two purposes. They are the permission request codes, and they also select
     * the sound type once the permission arrives. They must stay distinct from each other and from
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Context menu group ids select the action in onContextItemSelected, and the item id carries
     * the track position. Values must not overlap.
     */
    private static final int MENU_CATEGORY_RINGTONE = 1;
    private static final int MENU_CATEGORY_NOTIFICATION_SOUND = 2;
    private static final int MENU_CATEGORY_ALARM_SOUND = 3;
    private static final int MENU_CATEGORY_SHARE = 4;
    private static final int MENU_CATEGORY_TRACK_INFO = 6;
    private static final int MENU_CATEGORY_PLAY_LATER = 11;
    private static final int MENU_CATEGORY_ADD_TO_QUEUE = 12;
    private static final int MENU_CATEGORY_REMOVE_FROM_QUEUE = 13;
    private static final int MENU_CATEGORY_PLAY = 14;
    private static final int MENU_CATEGORY_SKIP_TO = 15;
    private static final int MENU_CATEGORY_PAUSE = 16;
    private static final int MENU_CATEGORY_STOP = 17;
    private static final int MENU_CATEGORY_RESTART = 18;
    private static final int MENU_CATEGORY_DELETE_LOCAL_FILE = 19;

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34189_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order of steps matters here. The controls stub is inflated before the buttons are looked
     * up, the RecyclerView gets its layout manager before any playlist is bound, and saved state
     * is restored before the playlist branch reads showingTrackInfo and playlistExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean autoPlay = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio34189_activity_title);

        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout file.
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            // If inflation yields no view, the stub is hidden, and the button lookups below find
            // nothing and skip their listeners.
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only while its field is null, so a view cached earlier is
        // reused.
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
        // Previous, next, shuffle and repeat are not cached; any of them missing from the layout
        // is simply skipped.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes never alter its own size, so
        // it can skip a full relayout when rows change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A null bundle means a fresh start; then all trackInfo fields stay null and the flags
        // keep their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // autoPlay here only selects the load age below; it is set when either track-info
            // dialog was open before recreation.
            autoPlay = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation also forces the max age of 0 below, like
            // an open info dialog.
            if (pendingItem != null) {
                autoPlay = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes back into the controls at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The index is not acted on here; onServiceConnected or bindPlaylistAdapter consumes
            // it once both the service and the playlist exist.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so track 0 plays only if a later step sets the flag again.
        pendingAutoPlay = false;
        // With no saved playlist state, an expandable playlist is loaded asynchronously and
        // arrives by broadcast. A plain playlist is built from the resource arrays right here and
        // bound to the list at once.
        if (!Audio34189_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio34189_track_types, R.array.Audio34189_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A max age of 0 is passed when a track-info dialog is being restored. Otherwise
                // the limit is 86,400,000 ms, which is 24 hours. The value goes to the playlist
                // manager as the maximum age of the saved playlist file.
                long timeToLoadMillis = (showingTrackInfo || autoPlay ? 0L : 86400000L);
                loadPlaylist(timeToLoadMillis);
            } else {
                // The expander gathers the four parallel resource arrays into items, and path,
                // modes and id are set on the result before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio34189/playlist_254216_214224_34189";

                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio34189_track_files,
                        R.array.Audio34189_track_titles,
                        R.array.Audio34189_track_descriptions,
                        R.array.Audio34189_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from preferences, so a freshly built list starts in the
                // user's last chosen modes.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Binding here also starts the first cache scan and scrolls to the row saved as
                // "listIndex".
                bindPlaylistAdapter();
            }
        } else {
            // On a fresh start, the expandable flag is recomputed. After recreation, it keeps the
            // value restored from the bundle.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio34189_track_types, R.array.Audio34189_track_files);
            }
            // If the manager is still working, the spinner is requested now; it appears once the
            // options menu exists.
            if (Audio34189_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad goes into R.id.contentAdLayout; refreshAds later reloads into the same container.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Runs after every view exists, so the lookups inside applyThemeColors find their targets;
        // -1 asks for the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    /**
     * A value of -1 takes the primary text color from the toolbar theme. If the theme provides
     * none, primaryColor keeps its earlier value.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = customColor;
        }
        // The secondary color starts equal to the primary, and the theme may derive a different
        // one from it. It tints the shuffle and repeat buttons while those modes are off.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        // SRC_IN keeps each icon pixel's alpha and replaces its colour with the filter colour, so
        // the drawable's own colour does not matter.
        ImageView playIconView = (ImageView)findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIconView = (ImageView)findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        // Play, pause, previous, next and both time labels use the primary colour; only shuffle
        // and repeat use the secondary one.
        ImageView prevIconView = (ImageView)findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIconView = (ImageView)findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            shuffleIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            repeatIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyColors(int baseColor, int customColor) {
        // A baseColor of -1 leaves the controls background unchanged.
        if (baseColor != -1) {
            LinearLayout layout;
            // The value is kept in the field before the music_controls layout is looked up and
            // painted.
            controlsBackgroundColor = baseColor;
            layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        // Icons and texts are recoloured on every call, whatever the base colour was.
        applyThemeColors(customColor);
    }

    /**
     * Lower-cases the fixed type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
     * This one connection object is passed to every bind of AudioService, including the bind made
     * by playTrack, so onStop unbinds it in a single call.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Adopt the service's playlist object when it holds the same list, so the adapter,
            // this activity and the service all share one instance and see the same current index.
            // When the service has no tracks yet, it receives ours instead. Either way the start
            // position is reset to 0 and auto-resume is turned off.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // The controls are redrawn first, before the playlist is reconciled below. If the
            // service plays another list, refreshPlaybackUi shows the idle state.
            refreshPlaybackUi();

            if (audioService != null) {
                // A paused session of this list makes the time label blink, matching how the
                // Paused broadcast is handled.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrackIndex comes from the "AutoPlayTrack" extra and is consumed exactly
                // once; it is set back to -1 so a later reconnect does not restart the track. It
                // takes precedence over pendingAutoPlay, which always starts from track 0.
                if (autoPlayTrackIndex >= 0) {
                    // It plays only when the service is stopped or paused on another list; a
                    // session already running this list is left alone.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Once the service is known, the shuffle and repeat icons are redrawn from the stored
            // modes.
            updateModeIcons();

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache file names are set as soon as the cache service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {

            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The scan starts last, after the cache file has been selected and the merge file
            // loaded.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio34189_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a bound cache service nothing happens; the cache connection calls this again
        // once it connects.
        if (cacheService != null) {
            if (cacheTask != null) {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an old scan
                // never redraws the list.
                cacheTask.cancel(true);
            }
            // An AsyncTask can be executed only once, so every scan needs a new task object.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * This task runs on a background thread and reads the activity's fields through `activity`.
     * The result is applied on the main thread in onPostExecute.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set before execute. The scan reads playlist, audioService and cacheService through it
         * and calls isCachedFileValid on it.
         */
        Audio34189 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object value)
        {
            // A cancelled task, or a run with no changes, leaves the list as it is.
            Boolean changed = (Boolean) value;

            // doInBackground always returns a non-null Boolean, so the unboxing in the check below
            // cannot fail.
            if (isCancelled()) {
                return;
            }
            if (!changed || activity.recyclerView == null) {
                return;
            }

            // notifyDataSetChanged rebinds every row, so each one picks up its new cache state.
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // This method brings the cache service's per-track records in line with the files on
            // disk. It returns a Boolean that tells onPostExecute whether the list rows need
            // redrawing. Nothing changes when either the playlist or the cache service is missing.
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                }
            } else {
                // Both settings are read once per scan, so a change made during the scan applies
                // only to the next one.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item is used only when it plays this list. Otherwise
                    // AudioItem.empty() is used, and the live-state mirroring below is skipped
                    // anyway because isPlayingPlaylist is false.
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The size is read once, before the loop starts.
                    int n = activity.playlist.size();
                    // isCancelled() is checked on every iteration, so cancelling the task from
                    // onStop ends a long scan early. Null items are skipped.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        // This is computed before the cache lookup, because the mirroring step
                        // below needs it even for a track with no cache record.
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.cacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A track flagged as downloaded keeps the flag only while caching is
                            // enabled and its file still exists. Otherwise the flag is cleared, so
                            // the row stops showing it as available offline.
                            if (cacheItem.cached) {
                                boolean validCache = cachingEnabled && activity.isCachedFileValid(fromUri);
                                if (!validCache) {
                                    activity.cacheService.setInCache(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // For example, with caching on, a DOWNLOADED record whose file
                                // exists gets its cached flag set, and if the file is gone it
                                // drops to NONE. Both outcomes count as a change.
                                boolean validCache = cachingEnabled && activity.isCachedFileValid(fromUri);
                                if (validCache) {
                                    activity.cacheService.setInCache(fromUri, true);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When downloads are enabled, a QUEUED track is queued again, but only
                            // if it is cacheable and not a live stream. In every other case a
                            // leftover PLAYING or STREAMING state is reset to STOPPED, unless the
                            // track is the current item of the playlist the service is playing.
                            if (!downloadEnabled || cacheState != CacheItem.CacheState.QUEUED) {
                                // For example, a record left in PLAYING for a track the service no
                                // longer plays becomes STOPPED and the rows are redrawn.
                                if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            } else {
                                // Items that fail this check keep their QUEUED state untouched.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false);
                                }
                            }
                        }
                        // The current track of the service's playlist gets its live state mirrored
                        // into the cache: STREAMING or PLAYING while it plays, PAUSED while
                        // paused. This runs whether or not the cache already had a record for it.
                        if (isPlayingPlaylist && isCurrentTrack) {
                            // Paused is checked only when playing is false, so a service that
                            // reports neither leaves the cache state as it was.
                            if (activity.audioService.isPlaying() == true) {
                                if (activity.audioService.isStreaming()){
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service bound there is no current track, so only the
                    // downloaded-file checks run and no playback states are touched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.cacheService.hasEntry(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                boolean validCache = cachingEnabled && activity.isCachedFileValid(fromUri);
                                if (!validCache) {
                                    activity.cacheService.setInCache(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validCache = cachingEnabled && activity.isCachedFileValid(fromUri);
                                if (validCache) {
                                    activity.cacheService.setInCache(fromUri, true);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed because the AsyncTask's result type is Object.
            return new Boolean(changed);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item always shows as an action button with the share
        // icon.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removed entirely otherwise, so onOptionsItemSelected never receives R.id.share.
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner request made before the
        // menu existed is replayed here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu receives the same inflater and menu and supplies the
        // return value.
        return super.createOptionsMenu(mi, menu);

    }

    /**
     * The checked radio items follow the stored modes, not the playlist object.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                // repeat_mode_off is also the fallback if the switch matches no case.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                }
                mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items not consumed here go to the base class. The shuffle cases leave consumed false, so
        // the base class sees those items too.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // The stop action goes to the service's own class as a started-service intent,
                    // rather than as a call through the binding.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Each repeat choice needs a playlist. Without one the item is not consumed and
                // falls through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.refresh:
            {
                // The scroll position and current track are saved before the list is rebuilt.
                savePlaybackState();
                // Expanding also starts the refresh spinner, which runs until the
                // PLAYLIST_EXPANDED broadcast stops it.
                expandPlaylist();
                getEventName();
                getString(R.string.Audio34189_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34189");
                Analytics.trackEvent("Audio", "Refresh", null);
                consumed = true;
            }
            break;
            // The share text comes from the first source that yields any: the service's
            // now-playing text (unless it is the placeholder) plus a public uri; otherwise the
            // local current item; otherwise the label fallback below.
            case R.id.share:
            {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    // Only remote items add their uri, joined by a space; a local file shares the
                    // text alone.
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.uri;
                    }
                } else {
                    // A current index of -1 means nothing is selected, and the label fallback
                    // below is used instead.
                    if (playlist != null &&  playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }
                // ACTION_SEND with a text/plain type lets the user pick any app that accepts plain
                // text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
            }
            break;
        }
        // A consumed item returns true without calling the base class.
        return (consumed ? consumed : super.onOptionsItemSelected(item));
    }

    /**
     * This is true only when a service is bound and its playlist represents the same list as this
     * screen.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. Every entry uses the action as
                // its group id and the row position as its item id.
                menu.add(MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option is offered only on devices with telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_CATEGORY_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_CATEGORY_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_CATEGORY_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument is true only when this row is the current track of the list the
            // service plays.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
            if (shareAllowed) {
                menu.add(MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, set in onCreateTrackContextMenu; an id of -1 means
        // the item was not added by this activity.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action. Unknown groups go to the base class, and every handled
        // group returns true.
        switch (item.getGroupId()) {
            case MENU_CATEGORY_PLAY:
            {
                // Play and skip-to do the same thing here: both hand the chosen position to
                // playTrack.
                playTrack(position);
                getEventName();
                getString(R.string.Audio34189_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34189");
            }
            break;
            case MENU_CATEGORY_SKIP_TO:
            {

                playTrack(position);
                getEventName();
                getString(R.string.Audio34189_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34189");
            }
            break;
            case MENU_CATEGORY_PLAY_LATER:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be queued to play
                    // after download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents that differ
                        // only in their extras would otherwise match an existing one, and with
                        // flags 0 the old extras would be reused, so the wrong track would play.
                        int reqCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        // Player type 0 is the same value onStart and the play button send.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio34189_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
                        }
                        // The load intent names the same playlist file that loadPlaylist and
                        // savePlaylist use.
                        Intent loadIntent = Audio34189_PlaylistManager.createLoadIntent(this, "Audio34189_playlist.json");
                        // This intent gets a second request code from RequestCodes.next, separate
                        // from reqCode.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // The cache service fires this intent once the download finishes, which
                        // makes the service play the track at this position of this playlist. The
                        // playlist id, manager prefix and load intent travel with it so the
                        // service can reload the list itself.
                        PendingIntent pendingStartIntent = PendingIntent.getService(this, reqCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingStartIntent != null) {
                            if ((cacheService) != null) {
                                // Both paths ask for playback after the download: the third
                                // argument here, and the AUTOPLAY extra in the fallback.
                                cacheService.startDownload(audioItem.uri, false, true, pendingStartIntent);
                            } else {
                                // If the cache service is not bound, the same request is sent as a
                                // started-service intent, and the pending play intent is passed as
                                // an extra.
                                Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingStartIntent);
                                this.startService(serviceIntent);
                            }
                            getEventName();
                            getString(R.string.Audio34189_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio34189");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case MENU_CATEGORY_ADD_TO_QUEUE:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if ((cacheService) != null) {
                            // This queues the download without playback; the intent fallback says
                            // the same with AUTOPLAY false.
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
            }
            break;
            case MENU_CATEGORY_REMOVE_FROM_QUEUE:
            {
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
            }
            break;
            case MENU_CATEGORY_PAUSE:
            {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing. On any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // As in playTrack, the start position and auto-resume are reset before the
                    // action is sent.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case MENU_CATEGORY_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;
            case MENU_CATEGORY_RESTART:
            {
                // For the track now playing, both the player and the stored cache position go back
                // to 0. For any other track, only the cache position is reset, which needs a bound
                // cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            // Cache progress is keyed by the track's uri, taken from the playlist
                            // at the chosen position.
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when something was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case MENU_CATEGORY_DELETE_LOCAL_FILE:
            {
                if (playlist != null) {
                    AudioItem itemToRemove = playlist.getItem(position);
                    if (itemToRemove != null) {
                        // Without a bound cache service the deletion goes through a
                        // started-service DELETE intent carrying the uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(itemToRemove.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", itemToRemove.uri);
                            this.startService(serviceIntent);
                        }
                    }
                }
            }
            break;
            case MENU_CATEGORY_TRACK_INFO:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // This only records the item and shows the progress dialog. The fetch
                        // itself starts in onPrepareDialog, which also runs when the dialog is
                        // restored after recreation.
                        pendingItem = audioItem;
                        // showDialog runs onPrepareDialog on every call, so choosing info for
                        // another item starts a new fetch even though the dialog object is reused.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }
            break;
            case MENU_CATEGORY_SHARE:
            {
                Intent shareIntent = null;
                // Nothing is shared when shareAllowed is false, even if the share entry is in the
                // menu.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) {
                            String shareText = buildShareText(itemToShare);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The two error toasts tell a missing playlist apart from a position with
                        // no item.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;
            case MENU_CATEGORY_RINGTONE:
            {
                if (ringtoneAllowed) {
                    // With write-settings access the flow goes straight to the storage check;
                    // without it, the settings screen is offered first.
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, position);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, position);
                    }
                }
            }
            break;
            case MENU_CATEGORY_NOTIFICATION_SOUND:
            {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION, position);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION, position);
                    }
                }
            }
            break;
            case MENU_CATEGORY_ALARM_SOUND:
            {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_CODE_PERMISSION_SET_ALARM, position);
                    } else {
                        ensureWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_ALARM, position);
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
     * This is the second step of the set-as-sound flow; write-settings access has already been
     * checked by the caller. The request code (1 to 3) and the track position are parked in
     * fields, because the permission result arrives in a separate callback.
     */
    private void ensureStoragePermission(final int requestCode, int position) {
        // Both values are stored before any dialog appears, so the rationale dialog and the
        // permission result can read them later.
        pendingPermissionType = requestCode;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE))  {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int button) {
                                          switch (button) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  // Declining, or any button other than OK, drops the
                                                  // parked request.
                                                  pendingPermissionType = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // pendingPermissionType holds the same request code
                                                  // that was passed in, so the result comes back to
                                                  // onRequestPermissionsResult under the matching
                                                  // case.
                                                  ActivityCompat.requestPermissions(Audio34189.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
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
                                  });
            } else {
                // Without a rationale the system dialog is requested at once; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // permission already granted
            switch (requestCode) {
                // With storage permission already granted, the request code alone selects the
                // ringtone type. The pending fields are cleared right afterwards, because no
                // callback will follow.
                case REQUEST_CODE_PERMISSION_SET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_PERMISSION_SET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_PERMISSION_SET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // do nothing
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener handles both the confirm and the decline buttons; each caller tells them apart
     * by the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The cancel listener covers the back key and other cancels, which never reach the button
        // listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the first grant result is checked, because each request asks for a single permission.
     * The track comes from pendingPermissionTrack, which was stored before the request was made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE: {
                // An empty grant array counts as a denial, as does any result other than
                // PERMISSION_GRANTED.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_CODE_PERMISSION_SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, whether granted, denied or unrelated,
        // so a stale track can never be used by a later request.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    
    /**
     * This is the first step for API 23 and above: the user is sent to the system screen for
     * modifying settings. The answer comes back in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, and that method continues with the storage check.
     */
    private void ensureWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the
                                // write-settings page for this app's package.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                // The settings screen's result code is not used; onActivityResult
                                // calls canWrite again instead.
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
                });
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so access is treated as
     * given.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * This is called from a fetch callback, which may not be on the main thread. The UI work is
     * therefore posted to mainHandler, while the bookkeeping fields are cleared straight away.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        // mainHandler is final and initialised at construction, so this check always passes and
        // the work is always posted.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed on the main thread, just before the info
                    // dialog opens.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Both null and the ShoutcastMetadata.empty() value give title-only info with no
                    // server section. Only real metadata adds the song line and the listener and
                    // bitrate lines.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // This reads the platform line separator, which is "\n" on Android.
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // An example: item title "Intro" and song title "Live set" become
                            // "Intro", a blank line, then "Live set".
                            Audio34189.this.trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            Audio34189.this.trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline text; any other value selects the
                        // online text.
                        Audio34189.this.trackInfoShoutcast = (
                                getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate));
                    } else {
                        Audio34189.this.trackInfoTitle = item.title;
                        Audio34189.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows. Only the title, the server section and the description can show.
                    Audio34189.this.trackInfoArtist = "";
                    Audio34189.this.trackInfoAlbum = "";
                    Audio34189.this.trackInfoYear = "";
                    Audio34189.this.trackInfoDescription = item.description;
                    Audio34189.this.trackInfoScrollY = 0;
                    Audio34189.this.showingTrackInfo = true;
                    // The dialog object is reused after its first creation, and onPrepareDialog
                    // reads the fields set just above.
                    showDialog(DIALOG_TRACK_INFO);

                    // An item counts as previously failed when its uri equals lastBadHtml. This
                    // only changes the label sent to Analytics.
                    boolean previouslyFailed = !isNewTrackInfoUrl(item.uri);
                    if (previouslyFailed) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A null uri is never treated as new. Any uri other than lastBadHtml is treated as new.
     */
    private boolean isNewTrackInfoUrl(String urlString) {
        // With lastBadHtml null, every non-null uri counts as new, because equals(null) is false.
        return (urlString != null && !urlString.equals(lastBadHtml));
    }

    /**
     * Called only the first time an id is shown, or again after removeDialog; otherwise the dialog
     * is reused and refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    // Inflated with no parent and kept in trackInfoView, so onPrepareDialog and
                    // onSaveInstanceState can reach its rows and its ScrollView.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Closing the dialog in either way clears showingTrackInfo.
                                    // After that, the dialog is neither refilled by
                                    // onPrepareDialog nor restored from the saved state.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                {
                    // The progress dialog has no buttons; apart from removeDialog, cancelling it
                    // is the only way out.
                    dialog = new ProgressDialog(this);
                    ProgressDialog progressDialog = (ProgressDialog)dialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling is only meaningful while a fetch is running. It stops the task
                    // and clears pendingItem, so recreation does not restart the fetch.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                // removeDialog also discards the dialog object, so the next show
                                // calls onCreateDialog again.
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
        // This runs before every showing of either dialog, including the automatic re-showing of
        // managed dialogs after recreation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // The view is refilled only while the info is meant to be shown and the view from
                // onCreateDialog exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text, while the title row
                    // itself is never hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, divider line and text are shown or hidden together,
                // based on whether its text is non-empty.
                View rowHeading;
                View rowLine;
                rowHeading = trackInfoView.findViewById(R.id.artist_heading);
                rowLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // For example, an empty trackInfoArtist hides artist_heading, artist_line and
                // artist_text, while a non-empty one shows all three and puts the name in the text
                // view.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                rowHeading = trackInfoView.findViewById(R.id.album_heading);
                rowLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                rowHeading = trackInfoView.findViewById(R.id.year_heading);
                rowLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                rowHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rowLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The server section built by showTrackInfo follows the same rule, so an empty
                // trackInfoShoutcast hides it completely.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                rowHeading = trackInfoView.findViewById(R.id.description_heading);
                rowLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The offset is restored only when the description row is shown, because
                        // the scroll call sits inside that branch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll offset is applied in a posted runnable so it runs after
                            // layout. trackInfoScrollY is saved in onSaveInstanceState and reset
                            // to 0 for each new track.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio34189.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // The item is read once into a local. Each fetch branch below sets pendingItem
                // back to it before starting.
                final AudioItem item = pendingItem;
                if (item == null) {
                    // When this dialog is restored after recreation, pendingItem comes back from
                    // the "GettingTrackInfo" bundle entry, so the fetch below starts again. With
                    // no item there is nothing to fetch, so the progress dialog is dismissed
                    // through a posted runnable rather than from inside the prepare call.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio34189TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                // A live stream has its server metadata fetched only if its uri is not the one
                // recorded in lastBadHtml. Otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    String fromUri = item.uri;
                    if (isNewTrackInfoUrl(fromUri)) {
                        pendingItem = item;
                        // live streams: fetch the stream's server metadata
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio34189TrackDownloadListener(this, item));
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;

                    }
                    // ShoutcastMetadata.empty() makes showTrackInfo show only the title and
                    // description, with no server section.
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                pendingItem = item;
                // For files that are not live streams, the tags read from the file fill artist,
                // album and year below the item's title and description.
                MetadataCallback listener = new Audio34189TrackInfoCallback(this, item);
                // Assets are read through a file descriptor handed to AssetInfoTask; every other
                // item goes to RemoteInfoTask with its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String folderName = (playlist != null ? playlist.folder : null);
                        // The asset path is taken relative to the playlist folder when one is set.
                        // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                        String path = (folderName != null && !"".equals(folderName) ? folderName + "/" + assetPath : assetPath);
                        // openFd throws IOException when the asset cannot be opened, which sends
                        // control to the catch block below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            // As in the null-item case, the error handling is posted rather than
                            // run inside the prepare call; the task shows the title and
                            // description without tags.
                            mainHandler.post(new Audio34189TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            }
            break;
        }
    }

    /**
     * After returning from the settings screen, the parked request resumes only if access was
     * granted and both pending values are set. A refusal drops the request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        // The base class sees every activity result, including the settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamSource = PodcastPreferences.getDefaultPlayMode(this);

        // The bindRequested flag prevents a second bind while the first connection is still
        // pending; onStop clears it along with serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Start and bind to the Player service
            String action = "com.dalvitix.dev3.englishaudiobible.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // Unlike the player, the cache service is bound on every start with no guard, and onStop
        // always unbinds it.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only once, while its field is null. onStop sets
        // the fields back to null.
        if (audioReceiver == null) {
            // These five actions match the branches in AudioServiceReceiver.onReceive.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // These five manager actions are handled in turn by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The controls are redrawn before the service connects; with no service they show the idle
        // state.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on restart: an EXPANDED status expands the list
     * again, and a SAVED status reloads it with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio34189_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Any other status leaves the playlist untouched on restart.
                loadPlaylist(86400000L);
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
     * A playlist that holds only the id and modes is handed to the manager first; the expand
     * service then fills it from the resource arrays. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio34189_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Path, modes and id match the build in onCreate, but no tracks are added here; the
        // manager adds them from the array ids below.
        expander.path = "Audio34189/playlist_254216_214224_34189";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio34189_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio34189_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio34189_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio34189_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio34189_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34189_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status or
        // onStop stops it.
        startRefreshSpinner();

    }

    /**
     * This is called again each time the playlist changes. The first call creates the adapter;
     * later calls swap the playlist inside the existing adapter.
     */
    private void bindPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity is passed in three roles, matching the track-click and track-menu
            // interfaces it implements as well as the context.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34189));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every bind restarts the cache scan, so the rows of a new playlist get their cache states
        // refreshed.
        startPlaylistCacheTask();

        // The scroll position is read from the activity's own preferences under "listIndex", which
        // savePlaybackState writes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play waits until both a playlist and a bound service exist; before that,
        // onServiceConnected handles the request instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a session of this playlist is never restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingAutoPlay) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without any auto-play request, pendingAutoPlay is left as it is and nothing
                // plays.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getString(R.string.Audio34189_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio34189");
            getEventName();
        }
    }

    /**
     * The playlist index is set first. The item is then looked up through the adapter, so nothing
     * plays until an adapter is bound. A null item at that index ends the call.
     */
    private void playTrack(int index) {

        AudioItem item = null;
        if (playlist != null) {
            // The index is set even when the item lookup that follows fails.
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist; it is not checked here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {

            // The service is always switched to this playlist, whatever list it was playing
            // before.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The service receives the index both through the shared playlist object and through
            // the TRACK_INDEX extra.
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi call rewrite the
            // title from the service's now-playing text.
            titleView = null;

            // If the service is not bound yet, the play intent also serves as the bind intent.
            if (!serviceBound) {
                bindRequested = true;
                // bindRequested is set so that onStop unbinds and onStart does not bind a second
                // time.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The repeat and shuffle modes live in this shared preferences file. The list scroll and
     * player state use getPreferences(0) instead, which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The service, the local list, the icon and the stored preference are updated in that order.
     * The stored preference is what getRepeatMode reads back later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                // commit() writes synchronously, so the new mode is stored before a restart could
                // read it.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list on every call, even if it was already
     * shuffled; SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when its order differs from the local list. When
            // both names point to the same object, it has just been shuffled once and is not
            // shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? (servicePlaylist.hasSameOrder(playlist) == false) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws for a stored name that is no longer a constant. Because a
            // default name is supplied, the null fallback below is reached only when no
            // preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as the default; valueOf
     * throws on a stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                shuffleMode = (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This runs on every pause, so the scroll row and player state are stored before the
        // activity can be stopped or killed.
        savePlaybackState();
        // onRetainCustomNonConfigurationInstance runs after onPause during a configuration change,
        // so the flag is true only during that teardown.
        retainedForConfigChange = false;
    }

    /**
     * The saved scroll position is the first fully visible row. When no row is fully visible it is
     * saved as 0. The player state and current index are saved only when a playlist exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            // For example, if row 3 is cut off at the top and row 4 is the first whole row, 4 is
            // saved.
            int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItem);
                    if (playlist != null) {
                        // The playback state is stored by its enum name, next to the current
                        // index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // The ad is reloaded into the same container onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This undoes onStart. The bind flags are reset so the next onStart binds again, and all three
     * receivers are unregistered so no broadcast reaches a stopped screen.
     */
    @Override
    protected void onStop() {

        super.onStop();
        // An expandable playlist is saved on stop unless the manager reports it as saving or expanding.
        if (playlistExpandable) {
            if (!Audio34189_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, which
        // these flags avoid.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next redraw looks them up again.
        titleView = null;
        seekBar = null;

        // This also clears refreshPending, so a spinner request made before the menu existed is
        // dropped.
        stopRefreshSpinner();
    }

    /**
     * The pending track-info fetch is cancelled so it cannot open a dialog for a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Clearing the reference keeps later callbacks on this instance away from the service.
        audioService = null;
        if (progressBlinker != null) {
            // The blink timer is stopped here; onStop does not stop it.
            progressBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Each key written here is read back in onCreate under the same name, so both sides must
     * change together. That includes the odd spelling of "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // pendingItem is written only while set, so a missing key after recreation means there is
        // no fetch to restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the last
        // stored value is kept.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        // The three flags and the title are saved with every state; onCreate restores them under
        // the same keys.
        outState.putBoolean(("NeedRefreshAction"), needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void  onRestoreInstanceState(Bundle savedState){
        super.onRestoreInstanceState(savedState);
    }

    /**
     * A missing telephony manager counts as telephony present. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {

        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null){
            if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and a ringtone needs telephony. Each failure shows a toast and
     * stops.
     */
    private void setAsSound(int position, int ringtoneType) {

        String sdState = android.os.Environment.getExternalStorageState();
        // The state must equal MEDIA_MOUNTED exactly, so a read-only mount also fails this check.
        if (!android.os.Environment.MEDIA_MOUNTED.equals(sdState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed without telephony; only the ringtone type is
        // refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service gets the item, the playlist folder and the type. SetRingtoneReceiver listens
        // for the RINGTONE_SET and ERROR actions.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * This returns the listening_to string filled with the title and metadata. For example, title
     * "Intro", album "A", no artist and year "1999" give "Intro (A, 1999)". A public uri, if any,
     * follows after a space.
     */
    private String buildShareText(AudioItem item) {
        String metaData = "";
        if (item != null) {
            String itemTitle = item.title;
            // Without a title, the uri alone is used and the album, artist and year are skipped.
            // If the uri is also empty, the text is empty.
            if (itemTitle == null || itemTitle.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    metaData = item.uri;
                }
            } else {
                String tempTitle = "";
                String album = (item != null ? item.album : null);
                String artist = (item != null ? item.artist : null);
                String year = (item != null ? item.year : null);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parts keep the order album, artist, year, joined by ", ". For example,
                // artist "B" and year "2001" with no album add " (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // Remote items append their uri after a space; local files share the title text
                // only.
                if (item.isRemote()) {
                    tempTitle = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    tempTitle = itemTitle;
                }
                metaData = tempTitle;
            }
        }
        // Even an empty result is wrapped in listening_to.
        return getString(R.string.listening_to, metaData);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, so the service plays this
                // list even if it held another one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a playlist, play is requested for index 0.
                int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                // The current index of this list is sent as TRACK_INDEX, together with player type
                // 0.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getString(R.string.Audio34189_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34189");

                getEventName();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent to the service whatever list it is playing.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId ==R.id.prev) {
            // Previous and next go through the service when it plays this list. Otherwise they
            // only move the local index and redraw the rows.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Without the service on this list, only the local index moves and the rows are
                // redrawn; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();

                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between sequential and shuffle, based on the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                break;
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in refreshPending.
     * onCreateOptionsMenu then replays it, and it is also kept across recreation.
     */
    private void startRefreshSpinner() {

        if (refreshMenuItem != null) {
            // The refresh item's action view is expanded through the compat helper, and the
            // request counts as served.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // refreshPending is cleared even when no menu item exists yet.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * This method redraws the seek bar, times, title and buttons from the service. If the controls
     * layout has no seek bar, it returns at once.
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call because onStop clears the cached one.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service is missing or playing another list, the controls show the idle state: a
        // disabled bar at 0 and the no_track title.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            // For example, a duration of 180000 and a position of 45000 put the thumb a quarter of
            // the way along.
            seekBar.setMax(duration);

            // The title is taken from the service only when no title view is cached or the current
            // text is empty or the placeholder. A title set by an error or status broadcast is
            // therefore kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getCurrentPosition();
            // A position of -1 means no position is known; the display falls back to 0 and 0:00.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                // The updater posts itself again every 1000 ms, but only while the service is
                // playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // With no track the bar stays enabled but is held at 0.
            seekBar.setProgress(0);
        }

        // Set listener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only on the playlist the service is playing.
                // Progress changes made in code are ignored.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        boolean isPlaying = audioService.isPlaying();
        // updatePlayPauseButtons shows pause only while the service plays this list.
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Loading is asynchronous. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which triggers an expansion.
     */
    private void loadPlaylist(long timeToLoadMillis) {

        String action = "com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action,
                null, this, Audio34189_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34189_playlist.json");

        // The age limit travels as a long extra next to the playlist file name.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", timeToLoadMillis);

        this.startService(intent);
    }

    /**
     * The current playlist is handed to the manager before the save request, because the service
     * saves the object it holds.
     */
    private void savePlaylist() {
        String action = "com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this, Audio34189_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34189_playlist.json");
        // The manager receives the object itself through a static setter, before the save request
        // is sent.
        Audio34189_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * This refreshes the position once a second and reschedules itself only while the service is
     * still playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {

                        // A position of -1 still shows 0:00 in the label.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Because isPlaying is checked on each tick, pausing or stopping ends the loop
                    // without removing any callback.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queuing new
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Pause shows only while the service plays this list; in all other cases play shows. Exactly
     * one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // For example, isPlaying true while the service plays another list still shows play.
        boolean showPause = (isPlaying && isPlayingPlaylist());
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        // SHUFFLE tints the current icon with the primary colour. SEQUENTIAL and any other value
        // reset the drawable and use the secondary colour.
        switch (shuffleMode) {
            case SHUFFLE:
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS both use the plain
        // repeat drawable and differ only in their tint.
        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Both icons follow the stored preferences, not the playlist's or the service's own modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Each tick flips the current-time label between visible and invisible, which is used while
     * playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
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

    private void setTotalTime(String duration) {
        // The label is looked up once and cached, and later calls reuse the cached view.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is saved across recreation and compared with the no_track placeholder elsewhere,
     * so every title change goes through here.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stopping always leaves the time label visible, so a tick that hid it is undone.
     */
    private void stopBlinking() {
        // If the time view has not been looked up yet, the timer is not stopped either.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Used when the service reports Stopped. The bar and the label go to zero, and the bar is
     * looked up again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A null or empty key, or a missing cache service, counts as invalid without checking the
     * disk.
     */
    private boolean isCachedFileValid(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getPath(key)).exists();
    }

    /**
     * This method moves the service onto a playlist freshly loaded or expanded from file, carrying
     * over which track is current. It does nothing without a bound service or a playlist.
     */
    private void syncPlaylistFromService(Playlist fileBasedPlaylist) {
        if (audioService == null || fileBasedPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // The index only needs carrying over when the service's playlist is a different object
            // but represents the same list. If the service holds some other list, nothing is
            // changed and the method returns before handing the playlist over.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameAs(fileBasedPlaylist)) {
                    return;
                }
                int trackIndex;
                trackIndex = servicePlaylist.getCurrentIndex();
                // The service's own index is trusted only when it points at the item the service
                // is actually playing. Otherwise the track is looked up in the new list, first by
                // item and then by uri. If both lookups fail, the index stays -1.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null) {
                        trackIndex = fileBasedPlaylist.indexOf(currentTrack);
                        if (trackIndex == -1) {
                            trackIndex = fileBasedPlaylist.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves that list's current index as
                // it was.
                if (fileBasedPlaylist.isValidIndex(trackIndex)) {
                    fileBasedPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The service's playback state is copied onto the new list, including when the service
            // already held this screen's list.
            fileBasedPlaylist.playbackState = audioService.getState();
        }
        // When the service holds no playlist yet, it receives the file-based one directly. The
        // start position is reset in both cases.
        audioService.setPlaylist(fileBasedPlaylist);
        audioService.startPosition = 0;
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are checked in turn, and each matching branch returns, so one broadcast is
            // handled by one branch only.
            String action = intent.getAction();

            boolean isLoaded = "com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isLoaded) {
                // This value is computed before `playlist` is replaced, so it compares against the
                // old list. It is true when no service is bound, when the service has no playlist,
                // or when the service is playing the list being replaced.
                boolean isPlayingPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static getter, not through the
                // intent.
                Playlist loadedPlaylist = Audio34189_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // Repeat and shuffle modes come from preferences, not from the loaded file, so
                    // the user's latest choice wins over whatever was saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before binding, so the adapter already shows the index carried
                    // over from the service.
                    syncPlaylistFromService(playlist);
                    bindPlaylistAdapter();
                    updateModeIcons();
                    // The freshly loaded playlist is written back straight away, so the saved copy
                    // carries the synced index and modes.
                    savePlaylist();

                    if (isPlayingPlaylist){
                        // This points the service at the new object, so the service and the screen
                        // share one instance from here on.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {

                        // This check runs against the new list, after playlist has been replaced.
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
                return;
            }

            boolean isNotLoaded = "com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays. The
            // result arrives later as PLAYLIST_EXPANDED.
            if (isNotLoaded) {
                expandPlaylist();

                return;
            }

            boolean isExpanded = "com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            // This mirrors the PLAYLIST_LOADED branch, except that it does not save here: the
            // expand request already asked the manager to save after expanding. It also stops the
            // refresh spinner started by expandPlaylist.
            if (isExpanded) {
                boolean isPlayingPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio34189_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    bindPlaylistAdapter();
                    updateModeIcons();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
                return;
            }

            boolean isSaved = "com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            if (isSaved) {
                // A save confirmation needs no action on screen.
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.Audio34189.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on any status string that is not a PlaylistStatus
                    // constant, so the manager's status names and these constants must stay in
                    // step.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        {

                        }
                        break;
                        case ERROR_LOADING:
                        {

                        }
                        break;
                        case ERROR_EXPANDING:
                        {

                            // Only an expansion error stops the spinner; save and load errors
                            // change nothing on screen.
                            stopRefreshSpinner();
                        }
                        break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver  extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts from the service are ignored entirely while it plays a different list, so
            // this screen's controls are never driven by another playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and resets the time, before the service
                        // reports Playing.
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Playing:
                    {
                        // Playing redraws everything, which also restarts the once-a-second
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // The time label blinks until a Playing, Preparing or Stopped state stops
                        // it.
                        startBlinking();
                    }
                    break;
                    // A stopped service clears the title unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();


                        if (statusText != null && !statusText.equals(Audio34189.this.getString(R.string.no_track))) {
                            String noTrackText = "";
                            setTrackTitle(noTrackText);
                        }
                    }
                    break;
                    default:
                       break;
                }
                // Rows are redrawn after every state change, so the list shows the new state of
                // the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the placeholder. While the service is stopped,
                // any other text blanks the title, unless the title already shows the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    String noTrackText = Audio34189.this.getString(R.string.no_track);
                    nowPlaying = noTrackText;
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)  {
                    if (statusText != null && !statusText.equals(Audio34189.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the title. Because it is neither empty nor the
                    // placeholder, refreshPlaybackUi keeps it while a title view is cached.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
