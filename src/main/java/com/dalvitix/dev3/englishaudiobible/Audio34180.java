/*
 * Shows one playlist of audio tracks in a list under a player bar and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded and expanded by
 * Audio34180_PlaylistManager, which answers with local broadcasts and hands the result over
 * through its static shared playlist. onStart binds both services and registers the local
 * broadcast receivers; onStop saves, unbinds and unregisters them. Playback state comes back
 * through AudioServiceReceiver, which ignores every broadcast unless the service is playing this
 * activity's playlist. A per-track context menu leads to track info dialogs, sharing, cache
 * actions and a ringtone path that first asks for write-settings access and then for storage
 * permission.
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
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class Audio34180 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private int backgroundColor;
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Starts at -1 and is read only as the index passed to TrackLabels.getLabel when the share
     * text comes out empty.
     */
    int lastTrackIndex = -1;
    /**
     * Set by startRefresh when the refresh menu item does not exist yet, so onCreateOptionsMenu
     * can start the spinner once the item is there; it is also kept across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and is saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to start once both the playlist and the service are present; it is cleared
     * in onCreate and after each autoplay attempt.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is reset
     * to -1 after one attempt, so autoplay happens at most once per launch.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig;
    private LocalBroadcastManager broadcastManager;
    /**
     * The activity's own playlist; onServiceConnected may swap it for the service's instance when
     * both describe the same playlist, and the playlist manager receiver replaces it on load or
     * expansion.
     */
    private Playlist playlist;
    private TrackInfoLoader metadataTask;
    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Placeholder colour until applyThemeColors replaces activeColor and inactiveColor with theme
     * or caller colours.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when a bind is
     * requested and cleared only in onStop, so onStart does not ask for a second bind while one is
     * pending, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * At most one cache scan is kept here; isCacheEnabled cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Fixed feature switches: with ringtone, notification and alarm off, onCreateTrackContextMenu
     * adds none of groups 1 to 3 and onContextItemSelected ignores them; sharing stays on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    private boolean blinkVisible = false;
    /**
     * True while the track info dialog is open; onCreate restores it, and onSaveInstanceState then
     * also records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text for the track info dialog, filled by setTrackInfo and written into the dialog by
     * onPrepareDialog; each field is saved and restored so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Background task fetching track info; cancelled from the progress dialog's cancel listener
     * and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched while dialog 3 is up; it is saved as the parcelable
     * "GettingTrackInfo", and its presence in onCreate makes the playlist load with a zero max
     * age.
     */
    AudioItem pendingItem;
    /**
     * Compared by hasNewHtml against an item's uri and saved under the key "LastBad7Html";
     * volatile because it is read from more than one thread.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, with the track position beside
     * it; both stay -1 when nothing is pending and are reset to -1 after every outcome.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one showing
     * instead of queueing another toast.
     */
    private Toast statusToast = null;
    /**
     * Created with the activity, so posted runnables run on the thread that built it, which is
     * where views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Callbacks for the AudioService binding; the connect callback reconciles the service's
     * playlist with the activity's and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only carries a reference to the service; a null result leaves
            // audioService null, which the checks below treat as no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            isCasting();
            // A service already paused on this playlist makes the current time text blink, the
            // same way a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // update playlist if service has changes not reflected in our playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // service has no playlist, so update it with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheEnabled());
                } else {
                    // When both playlists are the same, the activity adopts the service's instance
                    // so the current index and playback state shown in the list match what is
                    // actually playing, and the adapter is pointed at it too.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCacheEnabled();
                // Autoplay only interrupts a stopped service or one paused on a different
                // playlist; for example, AutoPlayTrack 4 while the service plays this playlist
                // does nothing. The request is cleared either way, so it runs at most once.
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
            // Icons are set from the stored preferences, not from the service, so they are right
            // even before any playlist is loaded.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still holds the last reference, and onStop
            // unbinds because serviceBinding is still set.
            serviceBound = false;
        }
    };
    /**
     * Callbacks for the cache service binding; on connect it chooses the shared cache file, merges
     * in this activity's own cache file, and scans the playlist against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio34180_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is not cleared here, so the scan started below still runs
            // against the old reference.
            cacheBound = false;
            metadataTask = null;
            isCacheEnabled();
        }
    };
    /**
     * Each tick flips blinkVisible and shows or hides the current time text, so while paused the
     * time appears and disappears on alternate ticks; resetBlink stops it and leaves the text
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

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
     * Updates the seek bar and current time, then reposts itself one second later while the
     * service is playing; once playback stops or pauses, or onStop clears seekBar, no new post is
     * made and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                // update time text and seek bar
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the bar is given -1, which
                    // SeekBar clamps to its minimum, and the time shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // if paused, no updates necessary
                    if (audioService.isPlaying()) {
                        // update again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isCasting();
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared static helper with the fixed key "none" whether it is enabled for this
        // activity.
        return helper.isEnabled(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // reload the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34180_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isRootActivity() {
        // This screen is not a root screen of the app.
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * The empty body does not call super, so no superclass handling of this callback runs for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void applyColors(int drawableColor, int textColor) {
        // -1 means no background colour was given; only the player bar's background changes, and
        // the text colour is always passed on to applyThemeColors.
        if (drawableColor != -1) {
            backgroundColor = drawableColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With -1 the active colour comes from the toolbar theme's text colour, otherwise the given
     * colour is used; the inactive colour is derived from the active one through the toolbar
     * theme. Play, pause, previous, next, title and both times get the active colour, while
     * shuffle and repeat start inactive until updateShuffleIcon or updateRepeatIcon recolours them
     * for the current mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleStatus = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleStatus != null) {
            shuffleStatus.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatStatus = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatStatus != null) {
            repeatStatus.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private static String getEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first; it is expected to set the content layout through
        // setContentLayout, which the findViewById calls below rely on.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio34180_activity_title);
        // The player bar sits in a ViewStub; it must be inflated before the buttons below are
        // looked up. With NO_ID as inflated id, the inflated root keeps the id from its own
        // layout.
        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.music_controls);
            stubView.setInflatedId(View.NO_ID);
            View rootView = stubView.inflate();
            if (rootView == null) {
                stubView.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayPauseVisible toggles them often; the
        // other buttons only need their click listener.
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
        ImageButton shuffleStatus = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleStatus != null) {
            shuffleStatus.setOnClickListener(this);
        }
        ImageButton repeatStatus = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatStatus != null) {
            repeatStatus.setOnClickListener(this);
        }
        // The list is assumed to exist in the layout; it is used without a null check here and in
        // many methods below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a track info load was in progress before recreation; that forces a
        // zero max age for the playlist load below.
        boolean expanderStarted = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                expanderStarted = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service is bound, so the player bar does
            // not flash the no-track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is missing, which means no autoplay.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the playlist manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is started here; otherwise an expandable playlist is loaded from
        // the manager's file and a plain one is built at once.
        if ( ! Audio34180_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio34180_track_types, R.array.Audio34180_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted, 86,400,000 ms; when a track info
                // dialog or its load is being restored, 0 is passed instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if ((showingTrackInfo) || (expanderStarted)) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio34180/playlist_254216_214224_34180";
                Playlist.PlaylistExpander tracks = expander.addTracks(
                        this,
                        R.array.Audio34180_track_files,
                        R.array.Audio34180_track_titles,
                        R.array.Audio34180_track_descriptions,
                        R.array.Audio34180_track_types
                );
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateAdapter();
            }
        } else {
            // After recreation these flags come from the saved state; only a fresh start computes
            // them while the manager is busy.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio34180_track_types, R.array.Audio34180_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Restarts the refresh spinner so the user still sees the expansion that is running.
            if (Audio34180_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Volume keys adjust the music stream on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // remember the display rotation
        android.view.Display display = ((android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }
        // -1 takes the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preference is reread on each start so a change made elsewhere applies on return; the
        // bind intent below still passes player type 0.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The bind guard keeps repeated onStart calls from binding twice; onServiceConnected
        // finishes the setup asynchronously.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so every start registers fresh ones with LocalBroadcastManager.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // The service is usually not bound yet at this point, so this mostly shows the stopped,
        // no-track state until onServiceConnected refreshes it again.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's last status decides: EXPANDED asks for a new
        // expansion and SAVED reloads the saved file if it is at most one day old; other statuses
        // do nothing here.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus plStatus = Audio34180_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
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
        // The scroll position and playback state are written on every pause so updateAdapter can
        // restore the list position later.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written back to the manager's file unless the manager is itself saving
        // or expanding, which would overlap this save.
        if (playlistIsExpandable) {
            // not needed while the playlist manager is saving or expanding
            if ( ! Audio34180_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running cache scan is cancelled, since it reads the cache service that is unbound just
        // below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding the cache is unconditional because onStart always binds it; the service keeps
        // running because onStart also started it.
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
        // Clearing these cached views makes refreshPlayerUi look them up again, and a null
        // trackTitleView also forces the title to be rewritten from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // A pending track info fetch is cancelled so its callback cannot post a dialog for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A load in progress is saved so the recreated activity can show the loading dialog again
        // and refetch the info in onPrepareDialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog when it is open; otherwise the last
        // stored trackInfoScrollY is not written at all.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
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

    private void expandPlaylist() {
        // Asks the playlist manager to expand this playlist from the resource arrays and save it
        // to Audio34180_playlist.json afterwards; the result arrives as a PLAYLIST_EXPANDED or
        // ERROR broadcast.
        Intent refreshIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio34180_PlaylistManager.class);
        // The expander carries only the path, modes and id; the track arrays travel as resource
        // ids in the intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio34180/playlist_254216_214224_34180";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Playlist servicePlayer = expander.build();
        // The shared playlist is set before startService, so it is already in place whenever the
        // service handles the intent.
        Audio34180_PlaylistManager.setSharedPlaylist(servicePlayer);
        refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34180_track_files);
        refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34180_track_titles);
        refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34180_track_descriptions);
        refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34180_track_types);
        refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34180_playlist.json");
        refreshIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        // The spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast calls
        // stopRefresh.
        startRefresh();
    }

    /**
     * Puts the current playlist into the list, restores the scroll position saved by
     * saveListState, then runs a pending autoplay if the service is bound.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only handed new playlists, so the RecyclerView
        // keeps its adapter across loads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio34180));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 when nothing was saved, so the first load starts at the top.
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
        // Without a playlist or a bound service the autoplay request is kept, so
        // onServiceConnected can run it later.
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // Same rule as in onServiceConnected: only a stopped service, or one paused on another
        // playlist, is told to play; the request is dropped afterwards either way.
        if (autoPlayTrack >= 0) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio34180_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34180");
    }

    /**
     * Makes the given index current in the local playlist and asks the service to play it; nothing
     * is sent unless the adapter has an item at that index and the service is bound.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(track);
        }
        if ((selectedItem != null) && (audioService != null)) {
            // The service gets this playlist, starts at position 0 and does not auto resume, so a
            // click starts the track from the beginning.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", track);
            startService(playIntent);
            // Nulling the cached title view makes refreshPlayerUi rewrite the title from the
            // service.
            trackTitleView = null;
            // If the connection dropped, binding again with the play intent lets
            // onServiceConnected refresh the UI once the service is back.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private android.content.SharedPreferences getPrefs() {
        // Named preferences shared by every activity that uses this name, unlike getPreferences,
        // which is private to this activity and holds the list position.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, stores the
     * mode name under REPEAT_MODE for getRepeatMode, and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so a getRepeatMode call straight after sees the new
                // value.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon
     * and stores the mode name under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist onlinePlaylist = null;
        if (audioService != null) {
            onlinePlaylist = audioService.getPlaylist();
        }
        // If the service's playlist already has the local order it is left as it is; otherwise it
        // is shuffled as well. Choosing SEQUENTIAL only changes the mode and does not reorder
        // either playlist.
        if (onlinePlaylist != null) {
            onlinePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!onlinePlaylist.hasSameOrder(playlist)) {
                        onlinePlaylist.shuffle();
                    }
                } else {
                    onlinePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        android.content.SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The stored name wins whenever the preferences exist, with OFF when nothing is stored;
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant. The
     * playlist and service fallbacks below are used only when the preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        android.content.SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        android.content.SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // When no row is fully visible, NO_POSITION (-1) is stored as 0 so updateAdapter
            // scrolls to the top.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            android.content.SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        // The playback state name and current index are kept next to the list
                        // position in the same per-activity preferences.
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
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its own icon, or removed when shareActionVisible
        // is false.
        if (shareActionVisible) {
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
        // The refresh item is kept only for expandable playlists; if startRefresh ran before the
        // menu existed, the spinner starts now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries against the stored modes; for example, a stored REPEAT_MODE
        // of ONE_TRACK checks repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS
        // checks repeat_mode_off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            android.view.SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                int itemId = R.id.shuffle_mode_on;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                android.view.MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            android.view.SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                android.view.MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding so updateAdapter can restore it once
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio34180_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34180");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed to the superclass
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists; otherwise the item falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text comes from the service when it has a track: its now-playing text,
                // unless that is the no-track string, plus the uri for remote items. Otherwise it
                // comes from the local current item, and finally from TrackLabels when still
                // empty.
                String shareMsgText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        shareMsgText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareMsgText.length() > 0) {
                            shareMsgText = shareMsgText + " ";
                        }
                        shareMsgText = shareMsgText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMsgText = buildShareText(currentItem);
                }
                if (shareMsgText.length() == 0) {
                    shareMsgText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsgText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only reports that there is no current track; it does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist isSameAs the local one; most
        // playback controls and broadcast handlers act only in that case.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Adds groups 1, 2, 3, 4, 6 and 11-19. Each menu item stores the track position as its id for
     * onContextItemSelected.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all. Each item's id is the track position and its group
        // picks the action in onContextItemSelected.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; the header then shows its title
                // instead of the generic one.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry also needs telephony; notification and alarm sounds do not.
                if (isTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The adapter adds the cache entries for this item; the last argument is true only
            // when this row is the track the service is playing from this playlist.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(position));
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the track position, which onCreateTrackContextMenu set; -1
        // means the item came from another menu.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Setting a sound needs write-settings access first and then storage permission;
                // the group number 1, 2 or 3 also serves as the permission request code.
                if (ringtoneEnabled) {
                    if (canWriteSettings() == true) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings() == true) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings() == true) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String shareMsgText = buildShareText(item);
                            if (shareMsgText.length() == 0) {
                                shareMsgText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, lastTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsgText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Only records the item and shows the loading dialog; onPrepareDialog for
                        // dialog 3 starts the fetch.
                        pendingItem = item;
                        showDialog(3); // loadTrackInfo called later by callback
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && (item.isDownloadable())) {
                        if (!item.type.isLiveStream()) {
                            // Download then play: a fresh request code for each PendingIntent
                            // keeps them from being merged with earlier ones, since PendingIntents
                            // that differ only in extras are treated as the same.
                            int cacheRequestCode = RequestCodes.next();
                            String playlistTitle = item.title;
                            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio34180_PlaylistManager.getActionPrefix());
                            if ((playlistTitle != null) && !playlistTitle.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", playlistTitle);
                            }
                            // The play intent also carries a PendingIntent that reloads this
                            // playlist from its saved file, together with the manager's action
                            // prefix and the playlist id, so the service can restore the playlist
                            // before playing.
                            Intent loadIntent = Audio34180_PlaylistManager.createLoadIntent(
                                    this, "Audio34180_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent playIntentPending = PendingIntent.getService(this,
                                    cacheRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (playIntentPending != null) {
                                // With the cache bound the download starts directly; otherwise the
                                // cache service gets a DOWNLOAD intent with autoplay and the same
                                // play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, playIntentPending);
                                } else {
                                    Intent playLaterIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    playLaterIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                    playLaterIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    playLaterIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(playLaterIntent);
                                }
                                getEventName();
                                getString(R.string.Audio34180_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio34180");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && (item.isDownloadable())) {
                        if (!item.type.isLiveStream()) {
                            // Plain download without autoplay, direct when bound and by intent
                            // otherwise; live streams and non-downloadable items are skipped.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                playTrack(position);
                getEventName();
                getString(R.string.Audio34180_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34180");
                break;
            case 15:
                playTrack(position);
                getEventName();
                getString(R.string.Audio34180_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34180");
                break;
            case 16:
                if (audioService != null) {
                    boolean isCurrentTrack = false;
                    if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    }
                    // Pause and stop act only when this row is the service's current track on the
                    // same playlist, so they cannot touch another playlist's playback.
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean isCurrentTrack = false;
                    if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    }
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Restart: the current track is sought to 0, and the stored progress for the
                // track's uri is reset in the cache either way; the list is redrawn so the shown
                // progress updates.
                boolean adapterChanged = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        isCurrentTrack = playlist.isCurrentIndex(position);
                    }
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        adapterChanged = true;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                    } else if (cacheService != null) {
                        adapterChanged = true;
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                }
                if (adapterChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Deleting the cached file goes through the bound service or, when
                        // unbound, through a DELETE intent to the cache service.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheDeleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true even when
                // its action did nothing.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending request, then either asks for storage permission, with an explanation
     * dialog first when the platform says one should be shown, or sets the sound at once when
     * permission is already granted.
     */
    private void requestStoragePermission(int sound, int position) {
        permissionRequest = sound;
        permissionTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialog, int buttonId) {
                            switch (buttonId) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancelling the explanation clears the pending request so a
                                    // later permission result cannot act on it.
                                    permissionRequest = -1;
                                    permissionTrack = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending sound type, 1 to 3, which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat.requestPermissions(Audio34180.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequest);
                                    break;
                                default:
                                    permissionRequest = -1;
                                    permissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, sound);
            }
        } else {
            // Permission already granted: the sound type maps straight to its RingtoneManager type
            // and the pending request is cleared.
            switch (sound) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by buttonId; dismissing the dialog
        // goes to the cancel listener instead.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the sound types sent by requestStoragePermission; an empty
        // grantResults array, which the platform gives when the request is interrupted, counts as
        // a denial.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so it can only be answered once.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50; onActivityResult then continues to the storage permission step.
     */
    private void requestWriteSettings(int sound, int position) {
        permissionRequest = sound;
        permissionTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener(){
                @Override
                public final void onClick(DialogInterface dialog, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequest = -1;
                            permissionTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequest = -1;
                            permissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener(){
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean settingsEnabled = true;
        // Before Android 6.0 there is no per-app write-settings grant, so it counts as allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            settingsEnabled = android.provider.Settings.System.canWrite(this);
        }
        return settingsEnabled;
    }

    /**
     * Finishes a track info fetch: clears the task and pending item first so a save cannot store a
     * finished load, then posts to the activity's handler to swap the loading dialog for the info
     * dialog.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable(){

                @Override
                public final void run() {
                    // Dialog 3 is removed, not just dismissed, so the next request creates a fresh
                    // one and onPrepareDialog starts a new fetch.
                    removeDialog(3); // loading
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info
                    // The analytics label depends on whether hasNewHtml accepts the item's uri.
                    String message = (hasNewHtml(item.uri)) ?
                            "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Audio", "Show Track Info", message);
                    return;
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // Empty metadata is detected by comparing references with ShoutcastMetadata.empty().
        if ((metadata == null) || (metadata == ShoutcastMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // With metadata, the song title follows the item title after a blank line, and the
            // status block lists online state, current and unique listeners, peak, maximum and
            // bitrate, one per line; a non-zero status reads as online.
            String eol = java.lang.System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    eol + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean hasNewHtml(String current7) {
        // True for any non-null uri different from lastBadHtml; while lastBadHtml is null every
        // non-null uri passes.
        return ((current7 != null) && (!current7.equals(lastBadHtml)));
    }

    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        Dialog dialog = null;
        switch (whichDialog) {
            case 2: {
                // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Both the OK button and cancelling clear showingTrackInfo, so a
                                // recreated activity does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                // loading progress dialog
                final ProgressDialog progress2 = new ProgressDialog(this);
                dialog = progress2;
                progress2.setMessage(
                        this.getString(R.string.getting_track_info));
                progress2.setIndeterminate(true);
                progress2.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops the fetch and drops the pending
                        // item; if no task is running, the listener does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(whichDialog);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);
        // Fills the info dialog from the trackInfo fields; each section's heading, line and text
        // are shown only when the field is non-empty and hidden otherwise.
        if (whichDialog == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows a fixed "no title" string instead of a
                        // blank line.
                        String noTitle = this.getString(R.string.track_has_no_title);
                        title.setText(noTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                else
                {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text is laid out; it is applied only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override
                                public final void run() {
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
        } else if (whichDialog == 3) {
            // loading dialog
            if (pendingItem != null) {
                // Chooses the fetch for the pending item: live streams whose uri passes hasNewHtml
                // get a metadata fetch, other live streams go straight to loadTrackInfo with empty
                // metadata, assets are read from the APK, and the rest are fetched remotely.
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        final AudioItem newItem = item;
                        pendingItem = newItem;
                        final TrackInfoLoader.ResultListener callback = new Audio34180TrackDownloadListener(this, item);
                        MetadataFetchTask mdTask = new MetadataFetchTask(callback);
                        infoTask = mdTask;
                        mdTask.execute(new String[]{
                                item.uri
                        });
                    } else {
                        loadTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    final AudioItem newItem = item;
                    pendingItem = newItem;
                    final MetadataCallback callback = new Audio34180TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist's folder when one is set;
                            // for example, folder "a" and uri "b.mp3" open "a/b.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new android.content.res.AssetFileDescriptor[]{
                                    getAssets().openFd(path)
                            });
                            return;
                        } catch (final java.io.IOException ioExc) {
                            // A missing asset clears the fetch state and posts an error task
                            // instead of leaving the loading dialog waiting for a callback.
                            ioExc.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            final Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Audio34180TrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask info3 = new RemoteInfoTask(callback);
                        infoTask = info3;
                        info3.execute(new String[]{
                                item.uri
                        });
                        return;
                    }
                }
            } else {
                // No pending item, for example after the activity was recreated without one, posts
                // a failure task and records the case in analytics.
                final Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Audio34180TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access was granted and a request is still
        // pending, the storage permission step continues; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if ((permissionRequest != -1) && (permissionTrack != -1)) {
                    requestStoragePermission(permissionRequest, permissionTrack);
                }
            } else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony-capable; only a phone type of NONE
        // rules telephony out.
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Asks SetRingtoneService to install the track as the given RingtoneManager sound type; each
     * failed precondition (storage not mounted, no playlist, invalid position, live stream, or a
     * ringtone without telephony) shows a toast instead.
     */
    private void setAsRingtone(int position, int which) {
        final String externalState = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isTelephony() || (which != RingtoneManager.TYPE_RINGTONE)) {
                            // The service gets the item, the playlist folder and the type, and
                            // reports back with the RINGTONE_SET or ERROR broadcast.
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                    which);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = getTypeName(which);
                        String format = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
            return;
        }
        String typeName = getTypeName(which);
        String format = getString(R.string.unable_to_set_no_external_storage, typeName);
        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String getTypeName(int ringtoneType) {
        String type = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                final String message = "Invalid type: " + ringtoneType;
                throw new IllegalArgumentException(message);
        }
        return type;
    }

    /**
     * Builds "title (album, artist, year)" with the missing parts left out, plus the uri for
     * remote items, and wraps it in the listening_to format. Example: title "Track 1", no album,
     * artist "Reader", year "2001" gives "Track 1 (Reader, 2001)". An empty title falls back to
     * the uri alone.
     */
    private String buildShareText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                trackInfo = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the service this playlist and asks for the local current index, which
                // can be -1 when no track is current; auto resume is not changed here.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", track);
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getString(R.string.Audio34180_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio34180");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes with a toast; the repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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
     * Expands the refresh item's action view as a progress indicator; before the menu exists it
     * only records the request for onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the menu exists and drops any recorded request, so a later menu
     * creation does not start it again.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player bar from the service. It needs the seek bar in the layout; with the
     * service playing this playlist it enables seeking and shows title, times and buttons,
     * otherwise it resets everything to the stopped, no-track state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was released, no title is known
                    // yet, or it shows the no-track text, so an error message set by a broadcast
                    // is not overwritten.
                    if ((trackTitleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 position or duration shows 0:00 instead of a negative time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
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
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; otherwise
                        // the drag just updates the time text.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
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
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio34180_playlist.json if it is not older than
     * maxAgeMillis; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.action.LOAD", null,
                this, Audio34180_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34180_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.action.SAVE", null,
                this, Audio34180_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34180_playlist.json");
        // The shared playlist is set before the service starts, as in expandPlaylist, so the
        // manager saves this activity's current playlist.
        Audio34180_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Looks the seek bar up again if onStop released it, and sets bar and time back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Before the service receives a freshly loaded playlist, carries its current track over. If
     * the service's playlist is not the local one but is the same as the loaded one, the service's
     * index is reused when it still points at the playing item, otherwise the item is searched by
     * identity, then by uri; for example, service index 3 pointing elsewhere while the item sits
     * at 5 in the loaded playlist makes 5 current.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        // A service playing an unrelated playlist is left alone and keeps its own
                        // playlist.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's playback state whenever the service
                // had a playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or the playlists are related; the service
            // then plays from the loaded instance starting at position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * These three helpers return constants; the calls to them in this class discard the result.
     */
    private static boolean isLocalPlayback() {
        return true;
    }

    private static boolean isCasting() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private boolean isCacheEnabled() {
        // Starts a scan of the playlist's cache entries, in place of one still running, once the
        // cache service is bound; the result stays false.
        if (cacheService != null) {
            // Cancelling with true lets the old scan stop at its next isCancelled check in the
            // loop.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
        return false;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's playback never changes this screen.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; Enum.valueOf throws for a name that matches
                // no PlaybackState.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateText);
                switch (status) {
                    // Playing refreshes the whole bar and stops the blink; Paused shows play and
                    // starts the blink; Stopped zeroes the bar and blanks the title; Preparing
                    // shows the new title and zeroes the time.
                    case Playing:
                        isLocalPlayback();
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        resetBlink();
                        // clear the title unless it already shows no track
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, since rows show per-track playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and time directly; without a seek bar, since
                // onStop released it, nothing changes.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(formatTime(seekPos));
                    return;
                }
                isCasting();
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; a new text arriving while stopped, when
                // the title is not already no-track, is replaced by an empty title.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // ignore this if stopped and statusText is not "no track"
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // A service error message replaces the track title until the next title change.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Any broadcast it receives starts a new cache scan.
            isCacheEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; the
            // body compares the action and changes nothing in the activity.
            String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded playlist comes through the manager's static shared playlist. serviceSame
            // must be computed before playlist is replaced, since it compares the service with the
            // previous local playlist; the stored modes are then reapplied to the new one.
            if ("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceSame = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceSame = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio34180_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // The loaded playlist is saved back at once, and a service that had no
                    // playlist or the previous local one is switched to the new instance.
                    savePlaylist();
                    if (serviceSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isLocalPlayback();
                    refreshPlayerUi();
                    isCasting();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, missing or older than the max age, leads to a fresh
                // expansion.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without savePlaylist, because expandPlaylist
                // asked the manager to save after expanding; the spinner stops even when no
                // playlist arrived.
                boolean serviceSame = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    serviceSame = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio34180_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (serviceSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }
                stopRefresh();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34180.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Only an expansion error stops the spinner; load and save errors are ignored
                    // here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background scan that brings each playlist item's cache entry in line with the files on disk
     * and with the service's playback, returning whether any entry changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are scanned, set by isCacheEnabled before
         * execute.
         */
        Audio34180 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // autoListen holds CacheSettings.isCacheEnabled() and autoDelete holds
                // CacheSettings.isAutoDownloadEnabled(); both are read once per scan.
                final boolean autoListen = CacheSettings.isCacheEnabled();
                final boolean autoDelete = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean serviceSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the placeholder from
                    // AudioItem.empty() is compared against each item instead of the service's
                    // current item.
                    AudioItem currentItem = serviceSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from7 = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            boolean isCached = activity.cacheService.hasEntry(from7);
                            if (isCached) {
                                CacheItem cacheItem = activity.cacheService.getItem(from7);
                                if (cacheItem.cached == true) {
                                    boolean autoDeleted = true;
                                    // An entry marked cached is reset to not cached when caching
                                    // is off or its file name is empty or the file is gone.
                                    if ((!autoListen) || (activity.cacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            (!new File(cacheItem.fileName).exists())) {
                                        autoDeleted = false;
                                    }
                                    if (!autoDeleted) {
                                        activity.cacheService.setInCache(from7, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean autoDeleted = true;
                                    if ((!autoListen) || (activity.cacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            (!new File(cacheItem.fileName).exists())) {
                                        autoDeleted = false;
                                    }
                                    if (autoDeleted) {
                                        activity.cacheService.setInCache(from7, true);
                                    } else {
                                        activity.cacheService.setState(from7, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued downloadable items that are not
                                // live streams are started.
                                if ((autoDelete) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && ((!serviceSame) || (!sameTrack))) {
                                    activity.cacheService.setState(from7, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's live state, so its row matches the player.
                            if (serviceSame && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(from7, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(from7, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(from7, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; the continue skips the
                    // change flag when a cached entry is still backed by its file.
                    boolean autoDeleted;
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled() == true) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String from7 = item.uri;
                            boolean isCached = activity.cacheService.hasEntry(from7);
                            if (isCached) {
                                CacheItem cacheItem = activity.cacheService.getItem(from7);
                                if (cacheItem.cached == true) {
                                    autoDeleted = true;
                                    if ((!autoListen) || (activity.cacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            (!new File(cacheItem.fileName).exists())) {
                                        autoDeleted = false;
                                    }
                                    if (!autoDeleted) {
                                        activity.cacheService.setInCache(from7, false);
                                    } else {
                                        continue;
                                    }
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    autoDeleted = true;
                                    if ((!autoListen) || (activity.cacheService == null) ||
                                            (cacheItem.fileName == null) ||
                                            (cacheItem.fileName.length() <= 0) ||
                                            (!new File(cacheItem.fileName).exists())) {
                                        autoDeleted = false;
                                    }
                                    if (autoDeleted) {
                                        activity.cacheService.setInCache(from7, true);
                                    } else {
                                        activity.cacheService.setState(from7, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(Object result2) {
            boolean changed = ((Boolean)result2).booleanValue();
            // A cancelled scan never redraws, because a newer scan has replaced it or the activity
            // has stopped.
            if ((!isCancelled()) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * SEQUENTIAL or any other mode shows the plain icon in the inactive colour; SHUFFLE keeps the
     * current drawable and switches to the active colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleStatus = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleStatus != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleStatus.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleStatus.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleStatus.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleStatus.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleStatus.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView repeatStatus = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatStatus != null) {
            // ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain drawable, both in the
            // active colour; OFF and other modes are drawn inactive.
            switch (repeat) {
                case OFF:
                    repeatStatus.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatStatus.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatStatus.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatStatus.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatStatus.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatStatus.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the primary-colour filter set just above, so
                    // ALL_TRACKS ends up in the active colour.
                    repeatStatus.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatStatus.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatStatus.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and reused, so quick taps on shuffle or
            // repeat replace the message instead of stacking toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setPlayPauseVisible(boolean playing) {
        boolean isPlayingPlaylist = false;
        // Pause is shown only when playing is true and the service is playing this playlist; every
        // other case shows play.
        if (playing) {
            isPlayingPlaylist = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up lazily and cached; onStop does not clear it.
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

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, since it is what gets saved and
        // compared against the no-track string.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void resetBlink() {
        // Stops the blink and leaves the time visible; without a time view the blinker is left
        // running.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

}
