/*
 * Shows one fixed audio playlist in a RecyclerView and drives a bound AudioService through intents
 * and direct calls to play, pause, seek, skip, shuffle and repeat. The control bar of seek bar,
 * times, title, play/pause, shuffle and repeat is kept in step with local broadcasts from that
 * service. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio26579_PlaylistManager, which
 * answers through PlaylistManagerReceiver. An AudioCacheService is both started and bound;
 * CacheSyncTask checks each track's cache entry against files on disk and the service's current
 * track, then redraws the list. Bindings, receivers and the scan are set up in onStart and undone
 * in onStop, while context-menu actions add track info dialogs, downloads and saving a track as a
 * ringtone, notification or alarm sound after permission steps.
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

public class Audio26579 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    private static boolean enabled = true;

    /**
     * Background colour of the control bar, stored by applyColors(int, int) only when it gets a
     * primary colour other than -1.
     */
    private int controlsColor;
    /**
     * Starts at -1 and is read only by the two share fallbacks, which pass it to
     * TrackLabels.getLabel when no other share text was found.
     */
    int currentIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText", restored in onCreate, and
     * compared against R.string.no_track to decide whether a real title is showing.
     */
    private String statusText;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm. The value -1
     * means nothing is pending, and each outcome of the dialogs or permission results puts it back
     * to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row waiting on the same permission step as pendingRequestCode. It is set and
     * cleared together with that field, so the two are either both -1 or both meaningful.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one cache scan is kept. startPlaylistCacheTask cancels the previous one before
     * starting another, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Created with the looper of the thread that builds the activity, which is the main thread.
     * Track info results are posted through it so that dialog changes run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused, so quick shuffle or repeat toggles replace the visible text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Static, so every instance of this screen shares it; isHelperEnabled asks it with the key
     * "none".
     */
    private static ActivityHelper sharedHelper = new ActivityHelper();
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Tint for play, pause, prev, next and the text views, and for shuffle or repeat when they are
     * on. applyColors replaces this start value.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons when they are off; it equals activeColor unless the
     * theme supplies a toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and not yet answered. onStart binds only when both flags are
     * false, so a second bind is not issued while the first is still in flight, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Gates both the "ringtone" context item and its handler, so while it is false group 1 is
     * neither offered nor acted on.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Gates the notification sound context item (group 2) and its handler.
     */
    private boolean notificationEnabled = false;

    /**
     * Gates the alarm sound context item (group 3) and its handler.
     */
    private boolean alarmEnabled = false;

    /**
     * shareEnabled controls the per-track share context item (group 4), while shareMenuEnabled
     * controls the share action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Refresh action item, held so updateRefreshIcon can expand its action view. It is null until
     * onCreateOptionsMenu runs, and stays null when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * One-shot request to play track 0 once both the playlist and the service are ready.
     * refreshAdapter and onServiceConnected clear it after acting, and onCreate starts it as
     * false.
     */
    private boolean playPending;
    /**
     * True when the track list comes from Audio26579_PlaylistManager rather than being built in
     * onCreate. It decides whether onStop saves and onRestart reloads, and is kept in the saved
     * instance state.
     */
    private boolean playlistExpandable;
    private Playlist playlist;

    /**
     * Records that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Dropped when the cache service disconnects.
     */
    private TrackInfoLoader infoHolder;

    // Blinks the current time while playback is paused
    private boolean blinkVisible = false;
    /**
     * The runnable sets the view from the flag and only then flips the flag. Starting from false,
     * the first run hides the time and the second shows it again, so a full blink takes two ticks.
     * Nothing happens until setCurrentTime has looked up currentTimeView.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // The tick reschedules itself only while the service reports playing, so a pause or
            // stop ends the loop after at most one more run. It also stops once onStop sets
            // seekBar to null.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position. In that case the
                    // bar gets -1, which SeekBar clamps to its minimum of 0, and the label shows
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    /**
     * True while track info dialog 2 should be on screen. It is cleared by that dialog's OK and
     * cancel handlers and kept in the saved state, so a recreated activity knows the dialog was
     * open.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is read from the live dialog in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo texts are what onPrepareDialog puts into dialog 2. A null or empty value
     * hides that section, and showTrackInfo fills them all each time it runs.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. showDialog(3) and onPrepareDialog read it, and it is
     * parceled into the saved state so a recreated activity knows a request was in flight.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, so it can be cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri equal to this makes isNewMetadata return false, so the live stream fetch is skipped
     * and the title-only info is shown. It is saved under "LastBad7Html" and is volatile because
     * the field can be read off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * used once, by whichever of onServiceConnected or refreshAdapter first has both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final boolean isHelperEnabled() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio26579_activity_title);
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
     * Builds the screen in a fixed order. It inflates the control bar, wires the buttons, sets up
     * the list, and restores track info and flags from the saved state. It then reads the
     * auto-play index and either builds the playlist at once or asks the playlist manager for it,
     * unless the manager is already busy. Playback itself waits for the service connection made in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio26579_activity_title);

        // Inflate the "Music Controls" view stub and hide it if nothing was inflated
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root already has, instead of giving it
            // a new one.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are cached and looked up only while still null.
        // setPlayButtonsVisible uses the same lazy lookup, so either path can fill them.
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
        // The other controls only get this activity as their click listener; onClick tells them
        // apart by view id.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // trackList is used without a null check here and in several later methods, so audio_main
        // must contain R.id.recycler. Fixed size tells RecyclerView that adapter changes do not
        // change its own size.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Restore track info state
        boolean states = false;
        // These are the keys written in onSaveInstanceState. states becomes true when a track info
        // request was still in flight, and that later lowers the playlist load age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                states = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Putting back the last title before the service connects avoids an empty title in the
            // meantime; updatePlaybackUi may replace it later.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means there is nothing to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playPending = false;

        // When the manager is idle this chooses the source. An expandable playlist is requested
        // from the manager, while any other playlist is built here from the resource arrays. When
        // the manager is busy, its result comes later through PlaylistManagerReceiver.
        if (!Audio26579_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio26579_track_types,
                    R.array.Audio26579_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when a track info dialog was showing or a request was in
                // flight; otherwise it is 24 × 60 × 60 × 1000 = 86,400,000 ms. The manager answers
                // with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver call
                // expandPlaylist.
                loadPlaylist(showingTrackInfo || states ? 0L : 24L * 60L * 60L * 1000L);
            } else {
                // The playlist is built in one step from the folder path and four parallel
                // resource arrays (files, titles, descriptions, types), together with the saved
                // shuffle and repeat modes and this class's name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio26579/playlist_254216_214224_26579";
                // addTracks returns the expander to go on with, so the local variable takes its
                // result.
                expander = expander.addTracks(this,
                        R.array.Audio26579_track_files,
                        R.array.Audio26579_track_titles,
                        R.array.Audio26579_track_descriptions,
                        R.array.Audio26579_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();
                // refreshAdapter attaches the list now. Any auto-play waits for
                // onServiceConnected, because audioService is still null at this point.
                refreshAdapter();
            }
        } else {
            // Only a fresh launch works out expandability and the refresh flag here; after
            // recreation both values already came from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio26579_track_types,
                        R.array.Audio26579_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu does not exist yet, so updateRefreshIcon only sets startProgressWhenReady.
            // The spinner then starts in onCreateOptionsMenu.
            if (Audio26579_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContent);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors to take the active colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 means the active colour is taken from the toolbar theme's text colour; any other value is
     * used as the colour itself. Since -1 is also the int value of opaque white (0xFFFFFFFF), that
     * colour always means "use the theme". inactiveColor starts equal to the active colour and
     * becomes a theme-derived shade only when R.attr.toolbar_theme is set.
     */
    private void applyColors(int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is absent, and then activeColor keeps its
            // previous value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when their mode is on.
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * The primary colour is applied only when it is not -1, and only to the control bar
     * background. The accent always goes on to the one-argument form, so an accent of -1 falls
     * back to the theme colour.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyColors(accentColor);
    }

    /**
     * Yields "audio_event" by lower-casing the activity type and adding a suffix.
     */
    private static String eventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Everything set up here is undone in onStop, so each start is paired with one stop. The audio
     * service is bound with player type 0, the cache service is started and bound, and three local
     * receivers are registered. updatePlaybackUi then shows the no-track state until
     * onServiceConnected repaints with real data.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if it is not running. The binding flag keeps
        // onStart from binding a second time before the callback arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // Binding gives direct calls to the cache service; its onServiceConnected picks the cache
        // files and starts the first CacheSyncTask.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field back to null, so repeated starts never add a second copy.
        // LocalBroadcastManager keeps these broadcasts inside the app process.
        if (audioReceiver == null) {
            // Listen for broadcasts from the audio service
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Listens for the two outcomes that SetRingtoneService reports after saveToRingtone starts
        // it.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for the five results the playlist manager reports for load, expand, save and
        // error.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Runs only when coming back from the stopped state. The playlist receiver was unregistered in
     * onStop, so work the manager finished in the meantime is picked up from its status. EXPANDED
     * repeats expandPlaylist, and SAVED reloads with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio26579_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
     * The scroll position and playback snapshot are stored each time the screen leaves the
     * foreground; refreshAdapter scrolls back to that position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;

    }

    /**
     * Reloads the ad into the same container that onCreate filled.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        final LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContent);
    }

    /**
     * Undoes onStart in reverse: it saves a managed playlist, cancels the cache scan, unbinds both
     * services and unregisters the receivers. It then drops cached views and stops the refresh
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding. Otherwise the current playlist is
        // handed over to be written to Audio26579_playlist.json.
        if (playlistExpandable && !Audio26579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The scan reads this activity's fields from a background thread, so it is cancelled
        // before the services are unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound every time, matching the unconditional bind in onStart. The service was also
        // started, so unbinding does not stop it.
        unbindService(cacheConnection);
        cacheServiceBound = false;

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

        // Clearing these makes updatePlaybackUi and setTrackTitle look the views up again after a
        // restart. progressRunnable also stops rescheduling, because it checks seekBar first.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner; the result that would normally stop it can no longer be
        // received.
        stopRefreshIcon();
    }

    /**
     * Cancels an info fetch so its callback does not show dialogs on a destroyed activity. It
     * drops the service reference and stops the blinker so that no more visibility toggles run.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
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
        // Marks that a configuration change is in progress; onPause sets the flag back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only when non-null, so an
     * absent key reads back as null. The scroll offset is read from the live dialog only while it
     * is showing; otherwise no key is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        if (pendingItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingItem);
        }
        icicle.putString("LastBad7Html", lastBadHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The empty body replaces the inherited method, so nothing runs when the user leaves the
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The binder is the app's ServiceBinder, and serviceRef.get() supplies the AudioService
     * instance.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The bound flag is set and the controls repainted first, so the bar shows the
            // service's track before the playlists are compared.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // When the service is already paused on this playlist no Paused broadcast will follow,
            // so the blink starts here.
            if (audioService != null) {
                if (isCurrentPlaying()) {
                    final AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // If the service holds a non-empty playlist that isSameAs this one, the screen adopts
            // the service's object, so both share one current index and order. If the service has
            // no list or an empty one, it takes this one. A different non-empty list is left
            // alone. Both adopting paths set startPosition to 0 and turn auto-resume off.
            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same playlist
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // The launch index is used once. It plays only when the service is stopped, or
                // paused on a different playlist, so a playing service is not interrupted, and the
                // index is cleared either way. Failing that, a pending play starts at track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playPending = false;
                } else if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }

            // The icons follow the saved preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it picks "audio_cache.dat" as the cache and loads "Audio26579_cache.dat" for
     * merging. Only then does it scan the playlist, because startPlaylistCacheTask does nothing
     * while audioCacheService is null.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio26579_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The flag and infoHolder are cleared, but audioCacheService keeps its reference.
            cacheServiceBound = false;
            infoHolder = null;
        }
    };

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards. A new, track-less playlist carrying the path, modes and id is handed over
     * through setCurrentPlaylist before the service starts. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and updateRefreshIcon starts the spinner or defers it until the
     * menu exists.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio26579_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio26579/playlist_254216_214224_26579";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        final Playlist activePlaylist = expander.build();

        Audio26579_PlaylistManager.setCurrentPlaylist(activePlaylist);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio26579_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio26579_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio26579_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio26579_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio26579_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshIcon();
    }

    /**
     * On the first call it creates the adapter with this activity as click, menu and context
     * listener; later calls put the new playlist into the existing adapter. It then restarts the
     * cache scan and scrolls to the saved "listIndex", or 0 when none is saved. With both a
     * playlist and a bound service, it also handles a one-shot auto-play or a pending play.
     */
    private void refreshAdapter() {
        if (trackList == null)
            return;
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio26579));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();
        // getPreferences uses this activity's own preference file, separate from the shared file
        // that getPrefs opens for the shuffle and repeat modes.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the auto-play index stays set, so onServiceConnected can act on it
        // later.
        if (playlist == null || audioService == null)
            return;

        // Both branches start playback only when the service is stopped, or paused on another
        // playlist, so ongoing playback is never replaced. A set flag is cleared either way, and
        // with neither flag set the method returns early.
        if (autoPlayTrack >= 0) {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playPending) {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrack(0);
            }
        } else
            return;
        playPending = false;
    }

    /**
     * A negative index is ignored, for example RecyclerView.NO_POSITION (-1) from a row that is no
     * longer bound. Otherwise the track plays and a "Play" analytics event is logged.
     */
    @Override
    public final void onTrackClicked(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        eventKey();
        getString(R.string.Audio26579_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio26579");
    }

    /**
     * The playlist's current index is set first, then the item is fetched from the adapter; an
     * index the adapter cannot resolve ends here. With a service, the whole playlist is handed
     * over, the start position reset and auto-resume turned off, and a play intent carrying
     * TRACK_INDEX is started. If the service is not bound yet, it is bound with that same intent;
     * otherwise the controls repaint at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem newCurrent = null;
        if (adapter != null) {
            newCurrent = adapter.getItem(trackIndex);
        }
        if (newCurrent == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Setting trackTitleView to null makes the next setTrackTitle look the view up again.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. Any code that opens the same
     * name shares these values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, repaints the icon and saves the
     * enum name. A toast appears only for a non-empty message; the options menu passes null, so
     * menu changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save preference
        final SharedPreferences lastPlaylistPrefs = getPrefs();
        if (lastPlaylistPrefs != null) {
            final SharedPreferences.Editor editor = lastPlaylistPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes to storage synchronously on this thread, so the next getRepeatMode
                // reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local list each time. The service's list gets its own
     * shuffle only when there is no local list or hasSameOrder finds a different order. Choosing
     * SEQUENTIAL only changes the mode, not the current order. The icon, the saved PLAYLIST_MODE
     * and the optional toast follow the same pattern as setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins, and OFF's name is the default for a missing key, so the result is
     * non-null whenever getPrefs returns a file. The playlist and service fallbacks run only when
     * it does not. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name also
     * throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, for example when the list is empty, and that is stored as 0. With a playlist, the
     * playback state name and current index are also stored under "playerState" and
     * "currentTrack".
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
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
     * The share item is either forced into the action bar with the share icon or removed. The
     * refresh item is kept only when needRefreshAction is set; if a refresh started before the
     * menu existed, the spinner starts now. The inherited createOptionsMenu then adds its own
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareTextItem = menu.findItem(R.id.share);
            if (shareTextItem != null) {
                shareTextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareTextItem != null) {
                    shareTextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareTextItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshIcon();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs before each display of the menu. It checks the shuffle and repeat submenu entries that
     * match the saved modes; OFF, or any mode without its own case, keeps repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int chosenItem = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    chosenItem = R.id.shuffle_mode_on;
                }
                final MenuItem item = submenu.findItem(chosenItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int chosenItem = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        chosenItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        chosenItem = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item = submenu.findItem(chosenItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An item that sets handledItem to true stops there; any other item also goes to the base
     * class. The shuffle cases never set the flag, so the base class sees them after the mode
     * changes. The repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledItem = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handledItem = true;
                // This action always shows the "no current track" toast and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saving the scroll position first lets refreshAdapter return to the same row once
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                handledItem = true;

                eventKey();
                getString(R.string.Audio26579_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio26579");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledItem = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledItem = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledItem = true;
                }
                break;
            }
            case R.id.share: {
                // By default, leave the text empty; we will deal with this below
                String shareText = "";

                // Share text is chosen in order. First the service's now-playing text, unless it
                // is the "no track" string, followed by the uri of a remote current item. Next a
                // description of this playlist's current item. Last, a label for currentIndex. For
                // example, now-playing text "Track 3" on a remote item gives the listening_to text
                // for "Track 3", a space, then the item's uri.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += playlistItem.uri;
                    }
                } else if (playlist != null) {
                    // Used only when the service has no track; an index of -1 means nothing is
                    // selected, so the final fallback applies.
                    final int itemIndex = playlist.getCurrentIndex();
                    if (itemIndex != -1) {
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handledItem = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Starts the service's stop action, and the item counts as handled even
                    // without a service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handledItem = true;
                break;
            }
        }

        return handledItem || super.onOptionsItemSelected(item);
    }


    /**
     * True only when both exist and the service's playlist isSameAs this screen's. It does not
     * check whether anything is actually playing.
     */
    private boolean isCurrentPlaying() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            final Playlist svcList = audioService.getPlaylist();
            result = (playlist.isSameAs(svcList));
        }

        return result;
    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back with getItemId. Track info needs an existing item. The
     * ringtone entry also needs a device with a phone type. The cache entries come from
     * PlaylistAdapter.addCacheMenuItems, which is told whether this row is the service's current
     * track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (canSetRingtone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isCurrentPlaying() && playlist.isCurrentIndex(position));

                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * An item id of -1 carries no row, so it goes to the base class. Each known group runs its
     * action and returns true, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (playlist != null) {
                    // Track info takes two steps: pendingItem is set here, and onPrepareDialog(3)
                    // starts the fetch for it while the progress dialog is shown.
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Write-settings comes first. When it is allowed (always before API 23), the storage
            // permission step follows. Otherwise the system settings page opens, and
            // onActivityResult with request 50 resumes at the storage step.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            }

            case 4: {
                if (shareEnabled) {
                    // Shares one row's description. A missing item or a missing playlist shows an
                    // error toast instead, and no intent is started.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            final String status = describeItem(audioItem);
                            String shareText = status;
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            case 11: {
                // Download the track and play it once it is ready
                if (playlist != null) {
                    // Only remote items that are not live streams can be downloaded for playing.
                    // The PLAY intent carries the row index, player type 0, playlist id, manager
                    // prefix, title, and a PendingIntent that reloads Audio26579_playlist.json, so
                    // AudioService has what it needs when the intent is fired.
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        final int launchId = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio26579_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio26579_PlaylistManager.createLoadIntent(this,
                                "Audio26579_playlist.json");
                        // Android tells PendingIntents apart by action, data, component and
                        // request code, not by extras, so the request code is what keeps two
                        // pending play intents for different rows apart. FLAG_IMMUTABLE stops the
                        // holder from changing the extras.
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent autoPlay = PendingIntent.getService(this,
                                launchId,
                                playIntent,
                                PendingIntent.FLAG_IMMUTABLE);
                        if (autoPlay != null) {
                            // With the cache service bound the download starts directly. Otherwise
                            // the same request goes out as a DOWNLOAD intent with FROM_URI,
                            // AUTOPLAY and AUTOPLAY_INTENT extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlay);
                            } else {
                                final Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(i);
                            }

                            eventKey();
                            getString(R.string.Audio26579_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio26579");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track without playing it
                if (playlist != null) {
                    // Downloads a remote, non-live item without playing it, through a direct call
                    // or a DOWNLOAD intent with AUTOPLAY set to false.
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            final Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling works only while the cache service is bound; there is no intent
                // fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: {
                // Groups 14 and 15 both play the row and log the same analytics event.
                playTrack(position);
                eventKey();
                getString(R.string.Audio26579_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26579");
                break;
            }
            case 15: {
                playTrack(position);
                eventKey();
                getString(R.string.Audio26579_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26579");
                break;
            }
            case 16: {
                // Pause the current track
                if (audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    // Pausing acts only on the row that is the service's current track on this
                    // playlist; other rows do nothing.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop the current track
                if (audioService != null && playlist != null
                        && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    // Stopping has the same guard as pause, so it affects only the current track
                    // on this playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    // On the playing track the service seeks to 0 and the stored cache progress is
                    // reset. On any other row only the cache progress is reset, which needs a
                    // bound cache service. The list is redrawn only when one of these happened.
                    boolean processed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        processed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        processed = true;
                    }

                    if (processed) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    // Deletes the cached file, directly when bound or through a DELETE intent with
                    // FROM_URI.
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * setType is 1, 2 or 3 (ringtone, notification, alarm) and also serves as the permission
     * request code, so onRequestPermissionsResult can tell the types apart. When storage is
     * already granted the sound is saved at once and the pending state cleared. Otherwise a
     * rationale dialog asks first when the system says so, or the permission is requested
     * directly.
     */
    private void requestStoragePermission(int setType, int trackIndex) {
        pendingRequestCode = setType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio26579.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // OK requests the permission with the pending code. Cancel, any other
                            // button or a back dismissal clears the pending state, so nothing is
                            // saved later.
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio26579.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);

                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio26579.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }
        } else {
            switch (setType) {
                case 1: {
                    // saveToRingtone reads pendingTrackIndex, which was set to trackIndex at the
                    // start of this method.
                    saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share requestListener, which tells them apart by the button argument;
     * dismissing with back or a tap outside calls cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener requestListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, requestListener)
                .setNegativeButton(android.R.string.cancel, requestListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. An empty grantResults array, as for an
     * interrupted request, counts as a denial. The pending state is cleared after every result,
     * including codes this class did not issue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveToRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A rationale is always shown first. OK opens the system write-settings page for this package
     * with request code 50; every other outcome clears the pending state.
     */
    private void requestWriteSettings(int setType, int trackIndex) {
        pendingRequestCode = setType;
        pendingTrackIndex = trackIndex;

        // Provide an additional rationale to the user.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app alone
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Write-settings is a special permission from API 23 (M) on; earlier versions grant it with
     * the install, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean writeOk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeOk = Settings.System.canWrite(this);
        }
        return writeOk;
    }

    /**
     * Called with a fetch result. It clears the in-flight state at once and posts the UI work to
     * the main-thread handler. The posted code closes progress dialog 3, fills the trackInfo
     * texts, sets showingTrackInfo and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        final Runnable showInfo = new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                // Compared by reference, so only the exact object returned by
                // ShoutcastMetadata.empty() takes the title-only branch.
                if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                    // With item title "Live" and song title "Song", trackInfoTitle becomes "Live",
                    // two line separators, then "Song"; an empty song title leaves only "Live".
                    final String lineSeparator = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator
                                + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A status of 0 gives the offline string and any other value the online
                    // string. The lines that follow give current and unique listeners, the peak,
                    // the maximum and the bitrate, joined by the platform line separator.
                    trackInfoShoutcast = getString(
                            metadata.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);

                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always emptied here, so dialog 2 hides those sections
                // for info shown through this method.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // The flag is set before showDialog, because onPrepareDialog fills the view only
                // while showingTrackInfo is true.
                showingTrackInfo = true;
                showDialog(2);

                // The analytics label records whether the uri differed from lastBadHtml.
                if (isNewMetadata(item.uri)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        };

        if (handler != null) {
            handler.post(showInfo);
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewMetadata(String shoutcastServer) {
        if (shoutcastServer != null) {
            if (!shoutcastServer.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. Id 2 is the track
     * info dialog and id 3 the progress dialog; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Inflated without a parent and kept in trackInfoView, which onPrepareDialog fills
                // and onSaveInstanceState reads the scroll offset from.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // show the dialog again.
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and discards the dialog, so
                // the next showDialog(3) builds a new one. When no task is running, nothing is
                // cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs before every display of a managed dialog, including the redisplay after recreation. For
     * id 2 it copies the trackInfo fields into the view. For id 3 it starts the fetch that will
     * later call showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set the title text
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show the track info
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Every optional section (artist, album, year, stream data, description) follows
                // one rule. Non-empty text shows its heading, divider and text. Null or empty text
                // sets all three to GONE, so they take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the content height is
                        // known. It brings back trackInfoScrollY after a rotation and is done only
                        // when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream fetches stream metadata unless its uri equals lastBadHtml, in
                // which case info shows at once with the empty metadata marker. Any other item
                // reads its tags from an asset or a remote file.
                if (item.type.isLiveStream()) {
                    // Live stream; get metadata from the Shoutcast server
                    if (isNewMetadata(item.uri)) {
                        pendingItem = item;
                        final TrackInfoLoader.ResultListener listener =
                                new Audio26579TrackDownloadListener(this, item);

                        final MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // Shared by the asset and the remote info tasks
                    final MetadataCallback listener = new Audio26579TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        // Local asset
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String shortPath = item.uri;
                            // With folder "f" and uri "t.mp3", the asset path is "f/t.mp3"; a null
                            // or empty folder leaves the uri as it is.
                            String parentFolder = playlist != null ? playlist.folder : null;
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                shortPath = parentFolder + "/" + shortPath;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(shortPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the request state and replaces
                            // the progress dialog with the title and description alone.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio26579TrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        // External URL
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a recreation that lost it, a failure
                // task is posted and the error is logged to analytics.
                if (handler != null) {
                    handler.post(new Audio26579TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings page. If writing is now allowed and a request is
        // pending, the flow goes on to the storage step; otherwise the pending state is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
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
     * False only when TelephonyManager reports PHONE_TYPE_NONE, as on a device without voice
     * calls. A missing TelephonyManager counts as able to set a ringtone.
     */
    private boolean canSetRingtone() {
        boolean result = true;

        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and for the ringtone type a phone type. Each failure shows a toast, which
     * typeLabel fills with the sound type where the text needs it. On success SetRingtoneService
     * gets the item, the folder and the type, and reports back with RINGTONE_SET or ERROR.
     */
    private void saveToRingtone(int trackIndex, int ringerType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeLabel(ringerType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Notification and alarm sounds skip the phone check; only TYPE_RINGTONE
                        // needs it.
                        if (canSetRingtone() || ringerType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent i = new Intent(this,
                                    SetRingtoneService.class);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringerType);
                            startService(i);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeLabel(ringerType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, so callers may pass only those three.
     */
    private String typeLabel(int ringerType) {
        String result;

        switch (ringerType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringerType);
            }
        }

        return result;
    }

    /**
     * A blank title is replaced by the uri, or by nothing. Otherwise the title gets the non-empty
     * album, artist and year in that order, in parentheses and separated by ", ", and remote items
     * then add a space and the uri. For example, title "T" with album "A", artist "R" and no year
     * gives "T (A, R)". The result is always wrapped in the listening_to string, and a null item
     * wraps an empty title.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;
            // If the title is blank then we display the URI instead
            if (title == null || title.length() == 0) {
                // A blank-titled item shows its uri only once, because the remote uri suffix is
                // added only in the titled branch.
                title = "";
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            } else {
                final String albumTitle = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = false;
                if (albumTitle != null && albumTitle.length() > 0) {
                    hasAlbum = true;
                }

                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    String sep = " (";
                    title += sep;

                    if (hasAlbum) {
                        title += albumTitle;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // end has title
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Dispatches by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                // Hands over the whole playlist and starts the service's play action at the
                // playlist's current index, or 0 without a playlist, with player type 0. Unlike
                // playTrack it neither rebinds nor turns off auto-resume.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent i = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(i);

                    eventKey();
                    getString(R.string.Audio26579_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio26579");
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
                // When the service is on this playlist, the service changes tracks. Otherwise only
                // the local selection moves and the list redraws to show it, without starting
                // playback.
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF
                // again, with a toast for the new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the refresh progress. Before the menu exists
     * the request is only recorded, and onCreateOptionsMenu acts on it later.
     */
    private void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request, so a
     * later menu does not start the spinner.
     */
    private void stopRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, because onStop sets it to null. With the
     * service on this playlist, seeking is enabled and the duration, position and title are shown,
     * with progress ticks while playing. Otherwise the bar is disabled at 0, both times read 0:00,
     * the title reads no_track, blinking stops and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum comes from getDuration, the same unit as the positions that
                    // progressRunnable and the seek listener use.
                    seekBar.setMax(audioService.getDuration());

                    // Show the service's now-playing text unless a track title is already shown
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        // A title equal to no_track counts as no title, so the service's
                        // now-playing text replaces it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTime(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Start updating the progress
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service is on this playlist; the time label follows the thumb whenever
                // a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The play and pause buttons follow the service's playing state.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                final RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio26579_playlist.json, passing the age limit as
     * MAX_AGE_MILLISECS; the result comes back to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageInMillis) {
        final Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.action.LOAD",
                null,
                this,
                Audio26579_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio26579_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    /**
     * The current playlist is handed to the manager through setCurrentPlaylist before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.action.SAVE",
                null,
                this,
                Audio26579_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio26579_playlist.json");
        Audio26579_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Playing counts only when the service is on this playlist, so playback started from another
     * screen shows the play button here. Exactly one of play and pause is visible once both views
     * exist.
     */
    private void setPlayButtonsVisible(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
     * icon and dims it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the same icon as OFF but with the active
     * tint, which is how the two are told apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and then only
     * gets new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio26579.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; when the layout lacks it, the text is dropped.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the saved state and the
     * no_track comparisons still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blink and makes the time visible, but only once currentTimeView has been looked
     * up; before that the blinker's runnable cannot toggle anything either.
     */
    private void resetBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist. STATE_CHANGED carries an
     * AudioService.PlaybackState name, and valueOf throws for a name it does not know. After any
     * state the list redraws so the rows show the new state.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaying()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                final RecyclerView.Adapter adapter;
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        // While preparing, the pause button already shows and the time resets to
                        // 0:00, because the track is about to play.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtonsVisible(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        // After a stop the title is cleared to "" unless it is already no_track,
                        // so a stopped track leaves no old title behind.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Paused: {
                        // Pause shows the play button and starts the blink; the blink ends on the
                        // next Preparing, Stopped or Playing state.
                        setPlayButtonsVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }
                    case Playing: {
                        // Playing repaints everything, which also starts progress ticks, and shows
                        // the pause button steadily.
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        resetBlink();
                        break;
                    }
                }

                adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and label to the reported position; before the seek bar has been
                // looked up the broadcast changes nothing.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and a real title is
                // showing, the title is cleared to "", matching the Stopped branch above.
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message changes nothing.
                final String errorText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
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
     * Receives playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, keeping the saved modes, and hand it to the service when it held none
     * or the old one. NOT_LOADED builds the playlist again. ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or one that isSameAs the old list, and only then is the service given
                // the new one below.
                boolean audioServiceHoldsPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes are read before the replacement and put on the new list, so
                // loading never changes the user's shuffle or repeat setting.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio26579_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state onto the new list before the
                    // adapter redraws, so the right row is marked.
                    updatePlaylistFromService();
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again, together with the modes just applied.
                    savePlaylist();
                    if (audioServiceHoldsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a service already paused on this playlist sends no
                    // new Paused broadcast, so the blink starts here.
                    if (audioService != null) {
                        if (isCurrentPlaying()) {
                            final AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }

                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so build it again
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED but without a save, and the spinner stops
                // whether or not a playlist arrived.
                boolean audioServiceHoldsPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio26579_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService();
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServiceHoldsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshIcon();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio26579.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The local statusText hides the field, so the title text stays untouched. The
                // extra is a PlaylistStatus name, and only ERROR_EXPANDING changes the screen.
                final String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshIcon();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }

        /**
         * When the service holds a list that does not match this one exactly, it must still be the
         * same playlist or the method returns at once without handing anything over. In that case
         * the service's current index is kept if it still points at the service's current item;
         * otherwise the item is searched in the new list by item, then by uri. Finally the
         * service's state is copied and the service takes this list with start position 0.
         */
        private void updatePlaylistFromService() {
            if (audioService != null && playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null) {
                    Playlist.prepare();

                    if (!svcPlaylist.matches(playlist)) {
                        if (!svcPlaylist.isSameAs(playlist)) {
                            return;
                        }
                        int currentTrack = svcPlaylist.getCurrentIndex();
                        // Example: the service's index is 4, but its item at 4 is not the current
                        // item. If the current item is found at 7 in the new list, 7 becomes
                        // current. If it is found neither by item nor by uri, the index becomes
                        // -1, isValidIndex fails and the current index stays unchanged.
                        if (currentTrack == -1
                                || !AudioItem.areSame(svcPlaylist.getItem(currentTrack),
                                audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrack = playlist.indexOf(currentItem);
                                if (currentTrack == -1) {
                                    currentTrack = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentTrack = -1;
                            }
                        }

                        if (playlist.isValidIndex(currentTrack)) {
                            playlist.setCurrentIndex(currentTrack);
                        }
                    }

                    playlist.playbackState = audioService.getState();
                }

                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }
    }

    /**
     * This broadcast receiver listens for notifications coming from the cache download service.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            syncTask.owner = this;
            syncTask.execute();
        }
    }

    /**
     * Runs on a background thread and returns whether any cache entry changed, so onPostExecute
     * can redraw the list on the main thread. A service on another playlist, or no service at all,
     * means no row is treated as the current track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio26579 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean preCacheEnabled = CacheSettings.isAutoDownloadEnabled();
                final boolean audioServiceAlive = (owner.audioService != null);
                AudioItem currentItem = null;
                boolean serviceHasCurrentPlaylist = false;

                if (audioServiceAlive) {
                    serviceHasCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if (serviceHasCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        // The empty item stands for "no current track", so isSameAs is false for
                        // every row of this playlist.
                        currentItem = AudioItem.empty();
                    }
                }

                final int itemCount = owner.playlist.size();
                // The loop stops at the next row once the task is cancelled, for example when a
                // new scan replaces this one.
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    final AudioItem item = owner.playlist.getItem(i);

                    if (item != null) {
                        final String uri = item.uri;
                        boolean itemIsCurrent = false;
                        if (audioServiceAlive) {
                            itemIsCurrent = (item.isSameAs(currentItem));
                        }

                        if (owner.audioCacheService.hasEntry(uri)) {
                            final CacheItem ci = owner.audioCacheService.getItem(uri);
                            if (ci.cached) {
                                // Clear the cached flag unless caching is on and the file still exists
                                final boolean cacheOk = cachingEnabled && owner.audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        (new File(owner.audioCacheService.getPath(uri))).exists();
                                if (!cacheOk) {
                                    owner.audioCacheService.setInCache(uri, false);
                                    listChanged = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // This item is a downloaded file
                                final boolean cacheOk = cachingEnabled && owner.audioCacheService != null &&
                                        ci.fileName != null && ci.fileName.length() > 0 &&
                                        (new File(owner.audioCacheService.getPath(uri))).exists();

                                // A downloaded file that still exists is marked as in the cache,
                                // while a missing one goes back to NONE; both count as a change.
                                if (cacheOk) {
                                    owner.audioCacheService.setInCache(uri, true);
                                } else {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            // These state fixes need a live service. With auto-download on, a
                            // QUEUED remote item that is not a live stream starts downloading. A
                            // PLAYING or STREAMING state on a row that is not the current track is
                            // turned into STOPPED.
                            if (audioServiceAlive) {
                                final CacheItem.CacheState cacheState = ci.state;
                                if (preCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        // Start precaching
                                        owner.audioCacheService.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Clear a playing state that no longer belongs to the current track
                                    if (!serviceHasCurrentPlaylist || !itemIsCurrent) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                        }

                        // This runs whether or not the row had a cache entry. The current row gets
                        // STREAMING, PLAYING or PAUSED from the service, and a stopped service
                        // leaves its state as it is.
                        if (serviceHasCurrentPlaylist && itemIsCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                // Drop to here when cache service is not running
                final AudioCacheService service = owner.audioCacheService;
            }

            // The flag is boxed because this raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled scan does not redraw, since a newer scan or onStop has replaced it.
            boolean listChanged = (Boolean) result;
            if (!isCancelled() && listChanged) {
                if (owner.trackList != null) {
                    final RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
