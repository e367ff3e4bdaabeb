/*
 * Ties a RecyclerView of tracks to two bound services: AudioService for playback and
 * AudioCacheService for downloads and offline copies. Clicks, menus and the transport buttons send
 * intents or direct calls to the playback service. Its local broadcasts come back through
 * AudioServiceReceiver and update the title, seek bar and play/pause buttons, mostly via
 * updatePlayerUi. Lists from the playlist manager pass through syncServicePlaylist and
 * updatePlaylistAdapter, which also start a CacheRefreshTask to reconcile cache entries on a
 * background thread. Track info follows a fixed order: a pending item is stored, showing dialog 3
 * starts a fetch in onPrepareDialog, and showTrackInfo fills the trackInfo fields before dialog 2
 * shows them.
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

import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Screen that lists the tracks of one playlist and drives playback through a bound AudioService.
 * The playlist comes from Audio113943_PlaylistManager broadcasts when it is expandable, and is
 * built from resource arrays otherwise. Receivers and the service binding live from onStart to
 * onStop, so UI updates arrive only while the screen is visible.
 */
public class Audio113943 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    // UI elements

    protected RecyclerView recyclerView;

    /**
     * Shared by savePlaybackState, which reads the first completely visible row from it, and
     * updatePlaylistAdapter, which scrolls back to the stored row. Both skip that step while it is
     * null.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Present only while the menu keeps the refresh item: onCreateOptionsMenu sets it when
     * needRefresh is true and nulls it otherwise. While it is null, showRefreshAction can only
     * record the request in startProgressWhenReady for the next menu creation.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created on the first showToast call with LENGTH_SHORT, and that duration then applies to
     * every later mode message. The error toasts elsewhere in the class are separate LENGTH_LONG
     * toasts made on the spot.
     */
    private Toast toast = null;

    /**
     * Cached by updatePlayerUi, which looks it up on every call, and by the Stopped branch of the
     * state receiver. onStop sets it to null together with trackTitleView.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setTrackTitle. updatePlayerUi also reads its null state, so clearing it
     * in playTrack or onStop changes where the next title comes from.
     */
    private TextView trackTitleView;

    /**
     * Looked up lazily by setCurrentTimeText. startTimeBlink and the blink timer both need it, so
     * neither does anything until the first time label has been set.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily by setTotalTimeText and, unlike the title view and the seek bar, never
     * cleared.
     */
    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Last status bar color passed to applyColors other than -1. It is applied at once as the
     * background of the music controls.
     */
    private int controlsColor;

    /**
     * When true, the options menu keeps the refresh item. The value survives recreation through
     * the instance state.
     */
    private boolean needRefresh;

    /**
     * Records a request to show refresh progress made before the refresh menu item existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;

    /**
     * True when the track list is produced by the playlist manager's expansion rather than built
     * locally. It controls the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    // Other state

    private int lastRotation = -1;

    /**
     * Placeholder tints until applyThemeColors runs from onCreate and applyColors.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
     * it from themeColor through ThemeUtils.getInactiveColor.
     */
    private int themeColorInactive = 0xDFFFFFFF;
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved under StatusText and compared
     * with the no_track string to decide whether a stop or a now-playing change blanks the title.
     * The same comparison decides whether updatePlayerUi replaces the title with the service's
     * text.
     */
    private String statusText;

    // Player/Cache state

    private Playlist playlist;

    /**
     * Cancelled and cleared in onStop, so a run never outlives the visible screen.
     */
    private Audio113943.CacheRefreshTask cacheRefreshTask;

    private PlayerType playerType = PlayerType.STREAM;

    private TrackInfoLoader cacheObserver;

    // Media Player Service

    private boolean serviceBound = false;

    /**
     * Set while bindService is outstanding. Together with serviceBound it keeps onStart from
     * issuing a second bind.
     */
    private boolean serviceBinding = false;

    /**
     * Every use checks it for null. It is set in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected and onStop reset just the binding flags, so it may still refer to the
     * last service while unbound.
     */
    private AudioService audioService;

    /**
     * Serves both binds: the one onStart issues with the START action, and the one playTrack
     * issues with its play intent when no service is bound yet.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The result is null-checked below. The idle-or-playing UI refresh on the next lines
            // runs either way.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding stays true after the connect. Only onStop resets both flags, and
            // onStart skips binding when either one is set.
            serviceBound = true;
            // The UI is refreshed before the playlist is adopted. Until then it shows the no-track
            // state unless the service already plays this list.
            updatePlayerUi();

            // A service already paused on this list makes the elapsed time blink at once, just as
            // the Paused state broadcast would.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service has no list, it takes this one. If it already plays the same list,
            // the activity switches to the service's instance so the current index and playback
            // state match what is playing. If a different list is playing, both keep their own
            // lists.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Whenever this screen hands a list to the service, it also resets
                    // startPosition to 0 and turns auto-resume off. playTrack does both, while the
                    // play button and the manager receiver reset only startPosition.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    // The adapter is moved to the adopted instance too, so the activity's field
                    // and the rows refer to one object from here on.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }
                // A track index from the launching intent wins over a pending autoplay. Both are
                // consumed here, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // Example: the intent asked for track 4 while the service is paused on another
                    // list, so track 4 of this list starts. If the service is paused on this same
                    // list, nothing starts, yet the request is still consumed.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from stored preferences, which setRepeatMode and
            // setShuffleMode keep in step with the service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The binding itself stays registered, so the system calls onServiceConnected again if
            // the service comes back. onStop still unbinds, because serviceBinding is left true.
            serviceBound = false;
        }
    };

    // Audio Cache Service

    private boolean cacheServiceBound;

    /**
     * Set on connect; onServiceDisconnected clears only cacheServiceBound and cacheObserver. While
     * it is null, the cache menu actions fall back to intents to AudioCacheService, or skip the
     * step when they have no intent form.
     */
    private AudioCacheService audioCacheService;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            // The replaced run is cancelled so only the newest one reaches onPostExecute. The old
            // loop ends at its next isCancelled check rather than at once, so for a moment two
            // scans may still touch entries.
            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new CacheRefreshTask();
            // The task reaches the playlist, both services and the list view only through this
            // field, so it must be set before execute.
            cacheRefreshTask.activity = this;
            // Started with no arguments. doInBackground ignores its params and reads everything
            // through activity.
            cacheRefreshTask.execute();
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Cache file names are set again on every connect, so a restarted service reads the
            // shared cache file and this activity's own file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared file is selected before this screen's own file is merged in, and the scan
            // starts only after both calls, so it sees the merged entries.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113943_cache.dat");
            // The first scan needs this connect, because startPlaylistCacheTask does nothing while
            // audioCacheService is null. updatePlaylistAdapter starts another scan whenever a new
            // list arrives.
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The observer is tied to the service instance and is dropped with it.
            cacheObserver = null;
        }
    };

    /**
     * Built in the instance initializer at the end of the class. The Paused paths start it,
     * startTimeBlink stops it, and onDestroy stops it for good.
     */
    private BlinkTimer blinkTimer;

    /**
     * Set when track 0 should start once the service and playlist are both ready. It is cleared in
     * onCreate and once consumed.
     */
    private boolean autoPlayPending;

    /**
     * Track index to start once ready, or -1 for none. It comes from the "AutoPlayTrack" intent
     * extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Only passed to TrackLabels.getLabel when a share text cannot be built from the track itself.
     */
    int currentTrackIndex = -1;

    // Helpers

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // Registered receivers

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Delivers the manager's lists. Because it is unregistered in onStop, a screen that comes back
     * asks the manager again in onRestart, according to the manager's status.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart registers any receiver on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // track details

    TrackInfoTask infoTask;

    /**
     * Root view of dialog 2, replaced each time onCreateDialog builds that dialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of dialog 2's ScrollView. It is saved with the instance state, applied by
     * onPrepareDialog after layout, and set to 0 by showTrackInfo for new info.
     */
    int trackInfoScrollY;

    /**
     * trackInfoTitle through trackInfoDescription hold the text of dialog 2. showTrackInfo writes
     * them, onSaveInstanceState stores each under its own TrackInfo key, and onPrepareDialog hides
     * any section whose text is empty or null.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3) and saved as GettingTrackInfo. It is cleared when a result arrives, when
     * the fetch is cancelled or fails to open its asset, or when the activity is destroyed.
     */
    AudioItem pendingAudioItem;

    /**
     * Compared with a track's uri by isNewBadHtml and carried across recreation in the instance
     * state. Being volatile, a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 should be up. It is raised just before showDialog(2), and
     * onPrepareDialog(2) fills the view only while it holds.
     */
    boolean showingTrackInfo;


    /**
     * Category for every play and refresh event this screen sends to Analytics; the track info
     * events spell out the same word directly.
     */
    private static final String ANALYTICS_ACTIVITY_NAME = "Audio";

    ////////////////////////////////////////////////////////////////
    // App requests

    private int pendingRequestCode = -1;

    /**
     * Track position paired with pendingRequestCode, or -1. Both are always reset together.
     */
    private int pendingTrackIndex = -1;

    ////////////////////////////////////////////////////////////////
    // Configuration

    private boolean ringtoneEnabled = false;
    /**
     * Like ringtoneEnabled, these flags are checked twice: once when the context menu is built and
     * again when one of its items is chosen, so an item can never act while its flag is false.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action with
     * the share icon or is removed from the menu.
     */
    private boolean showShareAction = true;

    private static boolean firstLaunch = true;

    ////////////////////////////////////////////////////////////////
    // .AndromoActivity overrides

    @Override
    protected final boolean isHelperEnabled()
    {
        // activityHelper is static, so every instance of this screen asks the same helper.
        return activityHelper.isEnabled(this, "none");
    }

    private static String getAnalyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio113943_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final void applyColors(int statusBarColor, int toolbarTextColor) {
        // -1 means no color was supplied. The controls then keep their current background.
        if (statusBarColor != -1) {
            controlsColor = statusBarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    private void applyThemeColors(int toolbarTextColor) {

        // As an int, -1 is also 0xFFFFFFFF, so opaque white cannot be passed as an explicit color.
        // It always selects the toolbar theme's text color.
        if (toolbarTextColor == -1) {
            // Take the color from the toolbar theme
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                // The text color is read from a context wrapped in the toolbar theme. If the theme
                // id resolves to 0, themeColor keeps its previous value, which may still be the
                // placeholder.
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            themeColor = toolbarTextColor;
        }

        // The inactive tint falls back to the active one when the toolbar theme cannot be resolved
        // (resource id 0).
        themeColorInactive = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // getInactiveColor works from themeColor, so the active tint has to be settled above
            // before this runs.
            themeColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        // Every view lookup is null-checked because the music controls come from a ViewStub that
        // may not have been inflated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the icon's opaque pixels in the given color and keeps the icon's own
            // alpha, so one drawable serves every theme.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle and repeat start inactive here. updateShuffleIndicator and
            // updateRepeatIndicator switch them to themeColor when a mode is on.
            shuffle.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    ////////////////////////////////////////////////////////////////
    // Activity

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113943_activity_title);

        // The stub is inflated at most once. After inflate() it is replaced in the hierarchy, so
        // later lookups by this id return null for the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
                // Hide the stub if nothing was inflated
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here. updatePlayPauseButtons looks them up again if they are
        // still null.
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

        // prev, next and the two indicators are not cached. onClick tells every control apart by
        // its view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(Audio113943.this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(Audio113943.this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // -- RecyclerView

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Changes to the adapter's content never resize the RecyclerView itself, so item updates
        // skip a full layout pass.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore activity states

        boolean showTrackInfo = false;
        boolean getTrackInfo = false;

        // On recreation the track-info dialog state and the refresh flags come back from the
        // bundle. The statusText key must match onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore instance state

            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The local copy feeds the expansion decision below, and the field drives
            // onPrepareDialog(2) once the dialog is restored.
            showingTrackInfo = showTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when no fetch was pending, because onSaveInstanceState
            // writes this key only then.
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pendingAudioItem means a track-info fetch was running. It forces a fresh
            // playlist load below so the item can be resolved.
            if (pendingAudioItem != null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, since the key is written only when dialog 2 was showing with a view.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is shown at once, before the service reconnects and possibly
            // replaces it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a refresh still running across recreation shows its progress again
            // once the menu is rebuilt.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            // The restored value survives only while the manager is loading or expanding.
            // Otherwise the branch below computes it again from the resource arrays.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation so a stale flag from an earlier instance cannot start playback.
        autoPlayPending = false;

        // When the manager has no playlist yet, an expandable list is requested asynchronously and
        // arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A local list is built
        // synchronously.
        if (! Audio113943_PlaylistManager.isLoadingOrExpanding(this)) {
            // Unable to load playlist

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio113943_track_types, R.array.Audio113943_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh menu item. It is raised here only for expandable
                // lists, so the local branch leaves the restored or default value.
                needRefresh = true;
                // showTrackInfo and showingTrackInfo carry the same restored value here, so only a
                // pending fetch or an open dialog forces the expansion.
                boolean forceExpansion = showTrackInfo || showingTrackInfo || getTrackInfo;
                // Normal max age: 6 × 3,600,000 ms × 4 = 86,400,000 ms (24 hours). A max age of 0
                // is passed when track info must be restored.
                long playlistMaxAge = forceExpansion ? 0 : 6 * DateUtils.HOUR_IN_MILLIS * 4;
                // The list arrives later, so the adapter stays unset until PLAYLIST_LOADED. If
                // PLAYLIST_NOT_LOADED comes instead, it leads to an expansion and then to
                // PLAYLIST_EXPANDED.
                loadPlaylist(playlistMaxAge);
            }
            else {
                // Build the playlist locally

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same path and id as the seed built in requestPlaylistExpand, so a local build
                // and an expansion describe the same list.
                expander.path = "Audio113943/playlist_254216_214224_113943";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio113943_track_files,
                        R.array.Audio113943_track_titles,
                        R.array.Audio113943_track_descriptions,
                        R.array.Audio113943_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Stored shuffle and repeat modes are applied so the list matches the indicators
                // from the start.
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                // The class name is the playlist id; the caching-with-autoplay action later sends
                // it as PLAYLIST_ID.
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // The local list exists at once, so the adapter and the first cache scan are set
                // up here. The service takes the list later, in onServiceConnected.
                updatePlaylistAdapter();
            }
        }
        else {
            // Got playlist

            if (savedInstanceState == null) {
                // Computed only on a fresh start. After recreation the restored values are kept
                // while the manager is busy.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio113943_track_types, R.array.Audio113943_track_files);
                needRefresh = playlistExpandable;
            }
            // A stale but loaded list stays usable. The refresh progress is shown, or deferred
            // until the menu exists.
            if (Audio113943_PlaylistManager.isExpanding(this)) {
                // Playlist not fresh
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // refreshAds repeats this same call for the same container.
        AdManager.loadAd(this, contentAdLayout);

        // Theme

        {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
            // 0xFFFFFFFF equals -1, so applyThemeColors takes its toolbar-theme branch here, not a
            // fixed white.
            int foregroundColor = 0xFFFFFFFF;
            applyThemeColors(foregroundColor);
        }
    }


    ////////////////////////////////////////////////////////////////
    // lifecycle


    protected void onStart() {
        super.onStart();

        // Re-read on each start so a preference change made elsewhere takes effect.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding happens once per start cycle. onStop unbinds and clears both flags.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The same explicit intent starts the service if needed (BIND_AUTO_CREATE) and carries
            // player type 0.
            Intent service = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, Audio113943.this, AudioService.class);
            service.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are unregistered in onStop().
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process. The action
            // strings must match those sent by AudioService.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match;
            // intents with no category match either way.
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
            // Actions sent by Audio113943_PlaylistManager. Each one is handled in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects, this shows the idle state: no track, 0:00, seek bar
        // disabled.
        updatePlayerUi();
    }


    protected void onRestart() {
        // onRestart runs just before onStart, which registers PlaylistManagerReceiver again, so
        // the reply to a request made here has a receiver.
        super.onRestart();

        // Only expandable lists are reloaded on restart. An expanded list is expanded again. A
        // saved list is reloaded if it is younger than 24 hours (86,400,000 ms).
        if (playlistExpandable) {

            AdManager.refresh();

            // Any status other than EXPANDED or SAVED starts nothing here, and the current list
            // stays as it is.
            PlaylistStatus status = Audio113943_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                long playlistMaxAge = 6 * DateUtils.HOUR_IN_MILLIS * 4;
                loadPlaylist(playlistMaxAge);
            }
        }
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onPause() {
        super.onPause();

        // Persists the scroll position and playback state while the activity can still be killed
        // afterwards.
        savePlaybackState();

        // Set to true in onRetainCustomNonConfigurationInstance and cleared on every pause.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    protected void onStop() {
        super.onStop();

        // An expandable list not yet written by the manager is saved before the screen goes away.
        if (playlistExpandable) {
            if (! Audio113943_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        // Cancelling interrupts the loop in doInBackground, which checks isCancelled() per item,
        // and suppresses onPostExecute.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // serviceBinding is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Unbinding is guarded because unbindService throws IllegalArgumentException for a
            // connection that was never bound.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is unbound without a check, since onStart binds it on every start.
        unbindService(cacheServiceConnection);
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

        // Dropping these cached views makes later calls look them up again. updatePlayerUi treats
        // a null trackTitleView as a cue to take the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Progress is collapsed on every stop. A later requestPlaylistExpand shows it again.
        hideRefreshAction();
    }

    protected void onDestroy() {
        // A pending track-info task is cancelled so its callback does not post work for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;

        // The service reference is dropped here rather than in onStop, so it lasts for the
        // activity's whole created lifetime.
        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }


    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The item is stored only while a fetch is in progress. Its presence on restore is what
        // restarts the fetch.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        // Saved even when null. getString then returns null on restore, and isNewBadHtml treats
        // any non-null uri as new against it.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing. Otherwise the
        // restore default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the ScrollView at save time, since the user may have scrolled after
                // the dialog was prepared.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Saved whether or not a dialog was shown, so a recreated activity can refill dialog 2
        // without fetching again.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ////////////////////////////////////////////////////////////////
    // Playlist management

    private void requestPlaylistExpand()
    {
        // The manager receives a seed playlist (path, modes, class name) through its static setter
        // and the resource array ids in the intent. It expands the list, saves it to
        // Audio113943_playlist.json, and answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113943_PlaylistManager.class);

        // The seed repeats the path, modes and id of the local build in onCreate, so the expanded
        // list carries the id this screen uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113943/playlist_254216_214224_113943";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The stored modes go into the seed; the PLAYLIST_EXPANDED handler applies them again to
        // the list it receives.
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        // The seed must be set before startService so the manager finds it when it handles the
        // intent.
        Audio113943_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113943_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113943_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113943_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113943_track_types);
        // The same file name as loadPlaylist and savePlaylistToFile, so the next load reads what
        // this expansion saves.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113943_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshAction();
    }

    private void updatePlaylistAdapter()
    {
        // Called from broadcasts that may arrive before onCreate has created the list.
        if (recyclerView == null) {
            return;     // Not created yet
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once. Later playlists are swapped into the same adapter.
            recyclerView.setAdapter(new PlaylistAdapter(Audio113943.this, Audio113943.this, Audio113943.this, playlist, R.layout.audio_list_row_audio113943));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // A new list brings new entries to reconcile, so a fresh scan replaces any that is
        // running.
        startPlaylistCacheTask();

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Restores the scroll position stored by savePlaybackState under "listIndex", or the
            // top if none is stored.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only when the service is stopped, or paused on a different list, so it
        // never interrupts this list. autoPlayTrack is consumed even when nothing starts. With
        // neither autoplay request set, the method returns before clearing any flag.
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 with a stopped service plays track 2 and resets
            // autoPlayTrack to -1. autoPlayPending is cleared as well, because both branches fall
            // through to the shared reset below.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    ////////////////////////////////////////////////////////////////
    // PlaylistAdapter.TrackClickListener

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION for a detached row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getString(R.string.Audio113943_activity_title);
        // Logged after playTrack, even when the service was not connected and nothing started.
        Analytics.trackEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Audio113943");
    }

    private void playTrack(int playTrackIndex)
    {
        // The selection is recorded on the playlist even when nothing can be started yet.
        if (playlist != null) {
            playlist.setCurrentIndex(playTrackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playingTrackItem = adapter != null ? adapter.getItem(playTrackIndex) : null;
        // Nothing is started when the adapter has no item at this index or the service is not
        // connected.
        if (playingTrackItem == null || audioService == null) {
            return;
        }
        // The service gets this list before the play intent so TRACK_INDEX refers to it.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        // The action and the target class both come from the bound instance, so the intent reaches
        // the service's concrete class.
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio113943.this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playTrackIndex);
        // startService delivers the play request now, even when the bind below is still pending.
        startService(intent);

        // Forces updatePlayerUi to take the new track's title from the service.
        Audio113943.this.trackTitleView = null;

        // While unbound, the play intent is reused for binding. onServiceConnected then refreshes
        // the UI.
        if (! serviceBound) {
            serviceBinding = true;
            // The play intent doubles as the bind intent. serviceBinding makes onStop unbind it
            // even if the connect never arrives.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Already bound, so the UI is refreshed at once; with trackTitleView just cleared, the
            // title comes from the service.
            updatePlayerUi();
        }
    }

    ////////////////////////////////////////////////////////////////
    // RepeatAction/ShuffleAction icon apply to audioService/playlist

    private SharedPreferences getPlayerPreferences()
    {
        // Named file shared by the player screens. It holds REPEAT_MODE and PLAYLIST_MODE as enum
        // names, unlike getPreferences, which is private to this activity and holds the scroll and
        // track state.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the indicator, then persists it. commit()
     * writes synchronously. A non-empty s is shown as a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String s)
    {
        // The service, the local list and the stored preference are updated separately. A choice
        // made while unbound still reaches later loadRepeatMode calls through the preference.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The local list is reshuffled whenever SHUFFLE is chosen.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String s)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The local list is shuffled first, so the hasSameOrder check below compares the
                // service's list with the new order.
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list. When both are the same instance, which was just shuffled above, it is not
                // shuffled twice.
                boolean shuffle = playlist != null ? ! serviceList.hasSameOrder(playlist) : true;
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The stored preference wins and defaults to OFF. An unrecognised stored name makes valueOf
     * throw. The playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences sharedPreferences = getPlayerPreferences();

        RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rules as loadRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences sharedPreferences = getPlayerPreferences();

        ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState()
    {
        if (layoutManager == null) {
            return;
        }

        // Save topmost completely visible list item index.

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1), for example with an empty list or no row completely visible, is stored
        // as 0.
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);

                // Save player playlist state.
                if (playlist != null) {
                    // Stored for other readers of these preferences. Nothing in this class reads
                    // them back.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    // AudioActivity menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated fresh each time, and share and refresh are then kept or removed.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists. A progress request made before the
        // menu existed is replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks are set from the stored modes each time the menu is prepared, so they follow
        // changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode playlistMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the on item.
                int resId = playlistMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                // OFF, and any other value, checks the "off" item.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled decides whether the parent also sees the item; true returns at once without
        // calling super.
        boolean handled = false;

        switch (item.getItemId()) {
            // The shuffle cases leave handled false, so the item is also passed on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are applied only when a playlist exists. Otherwise the superclass
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Without a bound service the stop item does nothing, yet it still counts as
                // handled.
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, Audio113943.this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because updatePlaylistAdapter restores it
                // when the expanded list arrives.
                savePlaybackState();
                requestPlaylistExpand();

                getAnalyticsEventName();
                getString(R.string.Audio113943_activity_title);
                Analytics.trackEvent(ANALYTICS_ACTIVITY_NAME, "Refresh", "Audio113943");
                Analytics.trackEvent(ANALYTICS_ACTIVITY_NAME, "Refresh", null);

                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track message; the list is not scrolled.
                Toast.makeText(Audio113943.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Share text, in priority order: the service's now-playing text plus the stream URL,
            // then the local current track, then a label looked up by currentTrackIndex.
            case R.id.share:
            {
                String description = "";

                // A service with a track wins even when it plays another list, since hasTrack is
                // the only test.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so it is never shared as a title.
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        // Example: now-playing text X from a remote item gives the listening_to
                        // text for X, a space, then the item's uri.
                        description += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its text in listening_to, so its result is used
                    // as is.
                    description = describeTrack(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                // ACTION_SEND with text/plain lets any app that accepts shared text receive it; no
                // chooser is wrapped around the intent.
                startActivity(intent);
                handled = true;
            }
            break;
        }

        if ( ! handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    ////////////////////////////////////////////////////////////////
    // RecyclerView Context Click Listener

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is connected and plays the same list as this screen.
        // Transport buttons and broadcasts depend on this.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    // Use position as id

    private final int GROUP_SHOW_DETAILS = 6;
    /**
     * The group id picks the action in onContextItemSelected, while the item id carries the track
     * position, so one menu holds actions for a single row.
     */
    private final int GROUP_RINGTONE = 1;
    private final int GROUP_NOTIFICATION_SOUND = 2;
    private final int GROUP_ALARM_SOUND = 3;
    private final int GROUP_SHARE = 4;
    private final int GROUP_CACHE = 11;
    private final int GROUP_CACHE_ONLY = 12;
    private final int GROUP_CACHE_CANCEL = 13;
    private final int GROUP_GOTO = 14;
    private final int GROUP_PLAY = 15;
    private final int GROUP_PLAY_PAUSE = 16;
    private final int GROUP_PLAY_STOP = 17;
    private final int GROUP_RESET_POSITION = 18;
    private final int GROUP_CACHE_DELETE = 19;

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int selectedPosition)
    {
        if (playlist == null) {
            return;
        }
        // Out-of-range positions produce no menu at all.
        if ( ! playlist.isValidIndex(selectedPosition)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(selectedPosition);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row's item exists. Its id is the position, which
            // onContextItemSelected reads back.
            menu.add(GROUP_SHOW_DETAILS, selectedPosition, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);         // Used if no track title
        }
        // The ringtone item also needs telephony, matching the ringtone refusal in setAsRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(GROUP_RINGTONE, selectedPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, selectedPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        // The last argument tells addCacheMenuItems whether this row is the service's current
        // track in this same list.
        PlaylistAdapter.addCacheMenuItems(menu, selectedPosition, audioItem, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(selectedPosition));
        if (shareEnabled) {
            menu.add(GROUP_SHARE, selectedPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // An item id of -1 is not a track position, so the item belongs to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            case GROUP_SHOW_DETAILS:
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                audioItem.type.isLiveStream();
                // Stored before showDialog so onPrepareDialog(3) finds it; onSaveInstanceState
                // persists the same field while the fetch runs.
                pendingAudioItem = audioItem;
                // Showing dialog 3 makes onPrepareDialog start the fetch for pendingAudioItem.
                showDialog(3);
                break;

            case GROUP_SHARE:
                if (! shareEnabled) {
                    break;
                }
                // Share failures are reported as toasts, with separate messages for a missing item
                // and a missing playlist.
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        String description = describeTrack(shareItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    }
                    else {
                        Toast.makeText(Audio113943.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Audio113943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access is checked first and storage access second. Codes 1, 2
                    // and 3 travel through both steps as the pending request.
                    if (canWriteSettings()) {
                        // Example: a ringtone request on Android M or later without write access
                        // stores code 1 and the position, then opens the settings screen.
                        // onActivityResult later calls requestStoragePermission(1, position).
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case GROUP_CACHE:
                if (playlist == null) {
                    break;
                }
                else {
                    AudioItem autoplayItem = playlist.getItem(position);
                    // Items that are not cacheable, or that are live streams, are neither
                    // downloaded nor autoplayed.
                    if (autoplayItem == null || ! autoplayItem.isDownloadable() || autoplayItem.type.isLiveStream()) {
                        // No autocache/autoplay for local or streaming resources
                        break;
                    }
                    // Two request codes from RequestCodes.next keep the play and load
                    // PendingIntents apart. Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent would
                    // be returned and reused instead.
                    int autoPlayRequestCode = RequestCodes.next();

                    Playlist autoPlaylist = playlist;
                    // The track's own title is what goes into the TITLE extra.
                    String playlistTitle = autoplayItem.title;

                    // Besides the track index, the play intent carries what is needed to find the
                    // playlist again: its id, the manager prefix, and a pending load intent for
                    // the saved JSON file.
                    Intent playServiceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                    // PLAYER_TYPE 0 matches the value onStart sends with its bind.
                    playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                    playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    if (autoPlaylist != null) {
                        playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", autoPlaylist.id);
                    }
                    playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113943_PlaylistManager.getActionPrefix());
                    if (playlistTitle != null && ! playlistTitle.isEmpty()) {
                        playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", playlistTitle);
                    }
                    // createLoadIntent gets the same file name that loadPlaylist and
                    // savePlaylistToFile use.
                    Intent loadPlaylistIntent = Audio113943_PlaylistManager.createLoadIntent(Audio113943.this, "Audio113943_playlist.json");
                    playServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio113943.this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));

                    // FLAG_IMMUTABLE means whoever sends this later cannot fill in or replace the
                    // extras set above.
                    PendingIntent playTrackBroadcast =
                            PendingIntent.getService(Audio113943.this, autoPlayRequestCode, playServiceIntent, PendingIntent.FLAG_IMMUTABLE);
                    if (playTrackBroadcast != null) {
                        // A bound cache service is called directly. Otherwise the same download is
                        // requested through a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    autoplayItem.uri,  // File or URL
                                    false,
                                    true,
                                    playTrackBroadcast);
                        }
                        else {
                            // The intent fallback passes AUTOPLAY true and the same PendingIntent,
                            // mirroring the direct call.
                            intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", autoplayItem.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playTrackBroadcast);
                            startService(intent);
                        }

                        getAnalyticsEventName();
                        getString(R.string.Audio113943_activity_title);
                        // Counted as a play as soon as the download is requested, before anything
                        // plays.
                        Analytics.trackEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Audio113943");
                    }
                    else {
                        Toast.makeText(Audio113943.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case GROUP_CACHE_ONLY:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    // Same eligibility rule as the caching-with-autoplay case above.
                    if (downloadItem == null || ! downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                        // No autocache for local or streaming resources
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.download(downloadItem.uri, false);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            case GROUP_CACHE_CANCEL:
                // Cancelling needs the bound service; unlike download and delete, it has no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case GROUP_GOTO:
            {
                // Going to a track starts it, exactly like GROUP_PLAY and a row click.
                playTrack(position);

                getAnalyticsEventName();
                getString(R.string.Audio113943_activity_title);
                Analytics.trackEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Audio113943");
            }
                break;
            case GROUP_PLAY:
            {
                playTrack(position);

                getAnalyticsEventName();
                getString(R.string.Audio113943_activity_title);
                Analytics.trackEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Audio113943");
            }
            break;
            case GROUP_PLAY_PAUSE:
                if (audioService != null) {
                    // Pause and stop act only when the position is the service's current track in
                    // this same list.
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // startPosition and auto-resume are reset before the pause command, as
                        // playTrack does before playing.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseService = new Intent(audioService.getPauseAction(), null, Audio113943.this, audioService.getClass());
                        startService(pauseService);
                    }
                }
                break;
            case GROUP_PLAY_STOP:
                if (audioService != null) {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);

                        Intent stopService = new Intent(audioService.getStopAction(), null, Audio113943.this, audioService.getClass());
                        startService(stopService);
                    }
                }
                break;
            case GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the current track, playback seeks to 0 and the saved position is
                    // cleared. For any other track only the saved position is cleared, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    // Rows are redrawn only when a position was actually reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            // Delete follows the same direct-call-or-intent pattern as the
                            // download actions.
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else {
                            Intent deleteCacheFileIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheFileIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", deleteItem.uri);
                            startService(deleteCacheFileIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group returns true, even when its checks made it do nothing.
        return true;
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canWrite reports the special write-settings grant, which the user gives on a
            // settings screen rather than through requestPermissions.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int type, int position)
    {
        // Remembered so onActivityResult can continue with the storage step after the system
        // settings screen returns.
        pendingRequestCode = type;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.example.dev3.englishaudiobible"));
                                // Request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                            }
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request so a later
                                // settings return does nothing.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void requestStoragePermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // ContextCompat.checkSelfPermission works on every API level; before runtime permissions
        // it reports the install-time grant.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog appears only when the system says one should be shown. Otherwise
            // the permission is requested directly with the type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio113943.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission is already held, so the action runs at once. Type 3 (alarm) maps to
            // ringtone type 4, while 1 and 2 map to themselves.
            switch (type) {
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
            // Cleared after acting directly, since no permission result will arrive for this
            // request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    private void showPermissionDialog(String message, DialogInterface.OnClickListener onBrowseListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which value.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onBrowseListener)
                .setNegativeButton(android.R.string.cancel, onBrowseListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the ringtone action type. An empty grantResults, as for an interrupted
     * request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:   // Ringtone
            {
                // pendingTrackIndex is still set here because it is cleared only after this
                // switch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2:   // Notification sound
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3:   // Alarm sound
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including ones handed to the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used. Write-settings access is checked again on return, and the
        // storage step follows only if access was granted and a request is pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; declining or cancelling the dialog has
                // reset them to -1.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * External storage must be mounted. Live streams are refused. Type 1 (ringtone) is refused on
     * devices without telephony.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null, which leads to the could-not-get-item
                // toast below.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName receives 1, 2 or 4 here, since callers pass the
                        // RingtoneManager constants.
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type are everything the service is
                    // given.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(setRingtoneIntent);  // Set ringtone
                }
                else {
                    Toast.makeText(Audio113943.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio113943.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Accepts only 1, 2 and 4. Any other value throws, so callers must map type 3 to 4 first.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    //----------------------------------------------------------------
    // Track description

    private String describeTrack(AudioItem audioItem)
    {
        String pageTitle = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {

                String markerName = null;
                String chapterTitle = null;
                String verseRange = null;

                boolean hasMarkerName = markerName != null && markerName.length() > 0;
                boolean hasChapterTitle = chapterTitle != null && chapterTitle.length() > 0;
                boolean hasVerseRange = verseRange != null && verseRange.length() > 0;

                // Example: with only chapter C and verse V present, the title gains " (C, V)". A
                // marker name always comes first, and absent parts drop out together with their
                // commas.
                if (hasMarkerName || hasChapterTitle || hasVerseRange) {
                    trackTitle = trackTitle + " (";
                    if (hasMarkerName) {
                        trackTitle = trackTitle + markerName;
                        if (hasChapterTitle) {
                            trackTitle = trackTitle + ", " + chapterTitle;
                        }
                        if (hasVerseRange) {
                            trackTitle = trackTitle + ", " + verseRange;
                        }
                    }
                    else if (hasChapterTitle) {
                        trackTitle = trackTitle + chapterTitle;
                        if (hasVerseRange) {
                            trackTitle = trackTitle + ", " + verseRange;
                        }
                    }
                    else if (hasVerseRange) {
                        trackTitle = trackTitle + verseRange;
                    }
                    trackTitle = trackTitle + ")";
                }
                // Example: a remote item titled T with uri U gives "T U"; a local item gives just
                // "T".
                if (! audioItem.isRemote()) {
                    pageTitle = trackTitle;
                }
                else {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    pageTitle = trackTitle + audioItem.uri;
                }
            }
            else {
                String audioSource = audioItem.uri;
                // With no title the uri alone is used; with neither a title nor a uri, pageTitle
                // stays empty.
                if (audioSource != null && audioSource.length() > 0) {
                    pageTitle = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, pageTitle);
    }

    ////////////////////////////////////////////////////////////////
    // Track Info (7.html)

    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata shoutcastInfo) {

        // Cleared first so a later rotation does not restart a fetch that already finished.
        infoTask = null;
        pendingAudioItem = null;

        // handler belongs to the main thread, so the dialog work below runs there even if this
        // method is called from another thread.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog(3)
                    // creates it again.
                    removeDialog(3);
                    // Empty metadata is detected by identity with the ShoutcastMetadata.empty()
                    // instance.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastMetadata.empty()) {

                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title T and song S give T, two line separators, then S on its
                        // own line.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Online/offline status
                        trackInfoShoutcast =
                                getString(shoutcastInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)
                                        + lineSeparator;

                        // Current listeners
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator;

                        // Peak Listeners
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator;

                        // Max Listeners
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator;

                        // Bit Rate
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    // New info always opens scrolled to the top. Only a recreation restores a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio113943.this.showDialog(2);

                    // The comparison only picks which analytics label is sent; the dialog is the
                    // same either way.
                    boolean badHtmlFile = isNewBadHtml(audioItem.uri);
                    if (badHtmlFile) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }


    private boolean isNewBadHtml(String uri) {
        // A null uri is never new; with lastBadHtml null, any non-null uri is new.
        return uri != null && ! uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach it. Both the button and cancelling clear showingTrackInfo, so the dialog is
            // not restored.
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Each create replaces this field, so it always holds the view of the current
                // dialog 2.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio113943.this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            }
            break;

            case 3:
            {
                // No cancelable setting is changed, so Back cancels the dialog by default and runs
                // the listener below.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling also drops the pending item, so a recreation does not restart
                        // the fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;

                            removeDialog(3);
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

        switch (id) {
            case 2:
            {
                // Each section (artist, album, year, stream status, description) is shown only
                // when its text is non-empty, and hidden with its heading and divider otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // The title block always shows something: the title, or track_has_no_title
                    // when it is empty or null.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content. It is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        // trackInfoScrollY is read when the post runs, not when it
                                        // is queued.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3:
            {
                // The fetch starts when the progress dialog is prepared, which also happens when a
                // recreated activity shows it again.
                if (pendingAudioItem != null) {
                    final AudioItem audioItem = pendingAudioItem;
                    if (! audioItem.type.isLiveStream()) {
                        pendingAudioItem = audioItem;
                        // The listener is bound to this item, so a late result still refers to the
                        // track that was asked about.
                        MetadataCallback listener = new Audio113943TrackInfoCallback(this, audioItem);
                        // Asset tracks are read through a file descriptor opened relative to the
                        // playlist folder. Other non-live tracks are fetched by uri.
                        if (audioItem.isAsset()) {
                            // The asset is opened before the task runs, so an openFd failure is
                            // caught here rather than inside the task.
                            infoTask = new AssetInfoTask(listener);
                            try {
                                String uri = audioItem.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    // Example: folder F and uri a.mp3 give F/a.mp3; a null or
                                    // empty folder leaves the uri as it is.
                                    uri = folder + "/" + uri;
                                }
                                ((AssetInfoTask) infoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e) {
                                // openFd throws for a missing asset or one it cannot open as a
                                // descriptor. The task state is cleared and the progress dialog
                                // closed.
                                e.printStackTrace();
                                infoTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    // Posted rather than run inline, so it runs after
                                    // onPrepareDialog has returned.
                                    handler.post(new Audio113943TrackInfoErrorTask(this, audioItem));
                                }
                            }
                        }
                        else {
                            infoTask = new RemoteInfoTask(listener);
                            ((RemoteInfoTask) infoTask).execute(new String[]{audioItem.uri});
                        }
                    }
                    else if (isNewBadHtml(audioItem.uri)) {

                        // Live streams are fetched only while their uri differs from lastBadHtml.
                        // A matching uri skips the fetch and shows the empty info at once.
                        AudioItem requestedItem = audioItem;

                        pendingAudioItem = audioItem;

                        infoTask = new MetadataFetchTask(new Audio113943TrackDownloadListener(this, audioItem));

                        ((MetadataFetchTask) infoTask).execute(new String[] { requestedItem.uri });
                    }
                    else {
                        // showTrackInfo clears infoTask and pendingAudioItem itself and removes
                        // dialog 3 through the handler.
                        showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so only the progress
                    // dialog is closed.
                    if (handler != null) {
                        handler.post(new Audio113943TrackInfoFailedTask(this));
                    }
                    String badResult = "Error (AudioItem null)";
                    Analytics.trackEvent("Audio", "Show Track Info", badResult);
                }
            }
            break;
        }
    }

    ////////////////////////////////////////////////////////////////
    // Player controls

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the local list to the service first, so pressing play switches
                // a service playing another list over to this one.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts from the playlist's current index, or from 0 when there is no
                // playlist.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getString(R.string.Audio113943_activity_title);
                Analytics.trackEvent(ANALYTICS_ACTIVITY_NAME, "Play", "Audio113943");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service whatever list it plays; only prev and next
                // check isPlayingThisPlaylist.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, it moves to the previous track. Otherwise only the
            // local index moves and the rows are redrawn, with no playback started.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // previous() moves only the local current index, and notifyDataSetChanged redraws
                // every row to show the new one.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (loadRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    // Utilities

    private void showToast(String s)
    {
        if (s != null && s.length() > 0) {
            // A single Toast is reused so quick taps replace its text instead of queueing new
            // toasts.
            if (toast == null) {
                // The empty text is replaced by setText before the first show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing. It is what gets saved and compared
        // against the no_track placeholder.
        this.statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service. An empty or null name counts as not available.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    // Point the loaded playlist at the service's current track and hand it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already matches this one, no index is remapped. A
                // different list makes the method return, and the service keeps its own list.
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X, but index 5 of its list now holds another
                    // item. X is found at index 7 of the new list, by reference or else by uri,
                    // and index 7 becomes current there.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index does not point at the item it is playing, that item
                    // is looked up in the new list, by reference first and then by uri.
                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);           // By reference
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);       // By name
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state so the rows show the right play
                // and pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service takes the new list in every case except the early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    ////////////////////////////////////////////////////////////////
    // Nested classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored entirely.
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // A null or unrecognised state string makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    case Preparing:
                        if (audioService != null) {
                            String currentPlayingText = audioService.getNowPlayingText();
                            // Preparing shows the new title and a zeroed position before playback
                            // actually starts.
                            Audio113943.this.setTrackTitle(currentPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio113943.this.setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // After onStop the seek bar was dropped, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio113943.this.setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        // The title is cleared on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole UI, which also restarts the once-per-second
                        // progress loop.
                        Audio113943.this.updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn for every state change so the per-track play state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar is not cached, from onStop until
                // the next updatePlayerUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    // A missing extra gives 0, which moves the bar back to the start.
                    seekBar.setProgress(seekPosition);
                    Audio113943.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, any other text is
                // blanked unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    boolean isStopped = audioService.getState() == AudioService.PlaybackState.Stopped;
                    if (isStopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                Audio113943.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the title as it was. Any other message stays until a
                    // later title replaces it, since updatePlayerUi takes the service's title only
                    // over the placeholder or a dropped view.
                    Audio113943.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares with the list
                // shown until now. A service with no list counts as playing this one.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes override whatever the loaded file carries.
                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                // The list is read from the manager's static getter; the intent itself carries
                // none.
                Playlist loadedPlaylist = Audio113943_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index is copied into the new list before the adapter
                    // gets it, so the rows show the right current track.
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is written back through the manager. Expanded lists are not
                    // saved here, because the expand request asks for a save after expanding.
                    savePlaylistToFile();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // This refresh follows the swap, so isPlayingThisPlaylist compares against the
                    // new list.
                    Audio113943.this.updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated file falls back to a full expansion.
                requestPlaylistExpand();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, minus the save, the UI refresh and the blink
                // restart.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio113943_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing needed here
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText shadows the field of the same name; the title is not
                // changed.
                String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // An unrecognised status name makes valueOf throw. Only an expansion error
                    // stops the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with what the service is playing. The
     * AsyncTask result is a Boolean that says whether any row needs redrawing.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio113943 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change takes effect with the next
                // scan.
                boolean preferOfflinePlayback = CacheSettings.isCacheEnabled();
                boolean preloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no entry
                    // counts as current.
                    AudioItem currentAudioItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // isCancelled() is checked per item so the cancel issued in onStop ends the
                    // loop early.
                    for (int j = 0; j < size && !isCancelled(); ++j) {
                        AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // The offline flag is dropped when the file is gone or offline
                                // playback is not preferred. A DOWNLOADED entry becomes offline
                                // when its file exists, and returns to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean fileExists = preferOfflinePlayback && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (! fileExists) {
                                        activity.audioCacheService.setInCache(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = preferOfflinePlayback && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setInCache(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries are downloaded only when queued preloading is
                                // enabled, and never for live streams or non-cacheable items.
                                if (preloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Queued downloads are started from the background thread
                                        // through the bound cache service.
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry for anything other than the
                                    // service's current item is reset to STOPPED.
                                    if (! isCurrentList || ! isCurrentItem) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentList && isCurrentItem) {
                                // This runs whether or not the item had a cache entry above.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service connection only the file checks run. Playback states are
                    // left alone.
                    int size = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < size && !isCancelled(); ++itemIndex) {
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = preferOfflinePlayback && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (! fileExists) {
                                        activity.audioCacheService.setInCache(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = preferOfflinePlayback && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setInCache(itemUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Nothing is undone on cancel: entries changed before the cancel stay changed, and the
         * rows are not redrawn.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // doInBackground always returns a Boolean, so the unboxing below never meets null.
            Boolean changed = (Boolean) o;

            // A cancelled run never touches the list. Rows are redrawn only when something
            // changed.
            if (isCancelled()) {
                return;
            }

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the paused-state blinking and leaves the elapsed time visible.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayerUi()
    {
        // Looked up on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service, or while it plays another list, the controls show the idle state
            // and seeking is disabled.
            if (audioService == null || ! isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                Audio113943.this.setCurrentTimeText("0:00");
                Audio113943.this.setTotalTimeText("0:00");
                // The placeholder title also lands in statusText, which later lets updatePlayerUi
                // replace it with the service's title.
                Audio113943.this.setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Duration and positions are in the units TimeFormat.format accepts. A value
                    // of -1 shows as 0:00.
                    int max = audioService.getDuration();
                    // getDuration goes to setMax as returned, while the label below shows 0:00
                    // when it is -1.
                    this.seekBar.setMax(max);
                    // The title is taken from the service only when the view was dropped or shows
                    // the placeholder. This keeps error text set by a broadcast.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        Audio113943.this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        Audio113943.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        Audio113943.this.setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    if (length != -1) {
                        Audio113943.this.setTotalTimeText(TimeFormatter.format(length));
                    }
                    else {
                        Audio113943.this.setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second progress loop, which stops reposting itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. Progress set from code
                // arrives with fromUser false, so it never seeks.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this list. The
                        // time label follows the drag either way.
                        if (fromUser) {
                            if (Audio113943.this.audioService != null) {
                                if (Audio113943.this.isPlayingThisPlaylist()) {
                                    Audio113943.this.audioService.seekTo(position);
                                }
                                Audio113943.this.setCurrentTimeText(TimeFormatter.format(position));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The service's playing state wins over any state drawn above.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }

    }

    private void loadPlaylist(long playlistMaxAge)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no file
        // younger than playlistMaxAge exists.
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.action.LOAD", null, this, Audio113943_PlaylistManager.class);
        // Example: onCreate passes 0 when track info must be restored. No file is that young, so
        // the reply is PLAYLIST_NOT_LOADED and the receiver asks for an expansion.
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113943_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAge);
        startService(loadIntent);
    }

    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113943.PlaylistManager.action.SAVE", null, this, Audio113943_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113943_playlist.json");
        // The playlist is handed over through the static setter before startService so the manager
        // saves this instance.
        Audio113943_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only while playing this list. Exactly one of the two buttons is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * SEQUENTIAL and unknown modes use the inactive tint. SHUFFLE keeps the current drawable with
     * the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE sets only the tint, so the drawable from an earlier SEQUENTIAL call,
                    // or the layout's own, stays.
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * OFF uses the inactive tint. ONE_TRACK and ALL_TRACKS use the active tint with their own
     * drawables.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showRefreshAction()
    {
        // Before the menu is created the request is only recorded. onCreateOptionsMenu applies it
        // later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared once applied, so onCreateOptionsMenu does not apply the same request again.
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels any deferred request so a later menu creation does not show progress.
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar and time label once per second and reposts itself only while the
     * service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // With -1 the bar is set to -1, which ProgressBar clamps to 0, and the label
                    // shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio113943.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio113943.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity, so it posts to the thread that constructed it, the main thread
     * for activities.
     */
    private final Handler handler = new Handler();

    {
        // One timer per instance. Each tick flips the elapsed-time label's visibility, starting
        // with invisible, until startTimeBlink stops it.
        blinkTimer = new BlinkTimer(new Runnable() {
            // The flag lives in the Runnable and is not reset by stop, so a restarted blink
            // resumes from wherever it left off.
            private boolean visible = false;

            @Override
            public void run() {
                // Ticks before the time label has been looked up do nothing and leave the flag
                // unchanged.
                if (currentTimeView != null) {
                    if (this.visible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    this.visible = !this.visible;
                }
            }
        });
    }
}
