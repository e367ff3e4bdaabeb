/*
 * Shows a track playlist in a RecyclerView with play, pause, skip, shuffle and repeat controls,
 * and drives playback by sending intents to AudioService while reading its state through a
 * binding. When the track resources count as expandable, the playlist is not built in place: a
 * LOAD or EXPAND intent goes to Audio114197_PlaylistManager, and PlaylistManagerReceiver picks the
 * result up from that class's static current playlist once a local broadcast arrives. onStart
 * binds both services and registers three local receivers, and onStop undoes all of this. The
 * playback UI is resynced on each bind and on each service state broadcast. A background
 * CacheSyncTask reconciles each track's cache entry with the files on disk and with current
 * playback, while the context menu routes ringtone, download, share and track-info actions through
 * permission prompts and dialogs 2 and 3.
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
 * The activity is its own click listener and receives the adapter's track click and track menu
 * callbacks; refreshPlaylistView passes `this` three times to the PlaylistAdapter constructor, so
 * all of these callbacks land in this one instance.
 */
public class Audio114197 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    private static boolean firstLaunch = true;
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds at most one running cache scan. startPlaylistCacheTask cancels the previous scan
     * before it replaces this reference, and onStop cancels the scan and clears the reference, so
     * no scan outlives the visible period.
     */
    private CacheSyncTask syncTask;

    /**
     * Static, so every instance of this activity, including one recreated after rotation, shares
     * the same helper object.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio114197_activity_title); }

    @Override
    protected final String getActivityType() { return "Audio"; }

    @Override
    protected final void setContentLayout() {
        // The layout set here must contain R.id.recycler, because onCreate calls methods on that
        // view without checking it for null.
        setContentView(R.layout.audio_main);
    }


    /**
     * Inflated by onCreateDialog for dialog 2 and kept here so that onPrepareDialog can fill it
     * and onSaveInstanceState can read the scroll offset of its scroll view.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, restored by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. showTrackInfo fills them, the bundle carries them across
     * recreation, and onPrepareDialog hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info dialog 3 is fetching. It is saved under "GettingTrackInfo", and when it
     * comes back non-null onCreate treats the info as in progress, which forces a playlist load
     * with no age limit.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and it is cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a track's uri by hasNewTrackInfo; when they match, dialog 3 skips the
     * stream fetch for a live stream and shows only the playlist text. The value survives
     * recreation under "LastBad7Html".
     */
    volatile String lastInvalidPage;
    /**
     * True when the playlist comes from Audio114197_PlaylistManager rather than being built in
     * onCreate. It decides whether onStop saves the playlist and whether onRestart re-expands or
     * reloads it, and it is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When true, refreshPlaylistView or onServiceConnected starts
     * track 0 once both the playlist and the service are available.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item found in onCreateOptionsMenu. It stays null until the menu exists, and also
     * when needRefreshAction is false, in which case the spinner calls fall back to the
     * startProgressWhenReady flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner when it sees the flag, and the flag is saved so that a request survives
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable and is saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown. The dialog's OK button or cancel clears it, and onCreate reads
     * the saved value to pick a zero-age playlist load.
     */
    boolean showingTrackInfo;

    /**
     * After onServiceConnected finds that the service holds a playlist that isSameAs this one,
     * this field is pointed at the service's own instance. From then on both refer to one object,
     * so index and state changes made by the service show up in the list.
     */
    private Playlist currentPlaylist;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no description was
     * produced. It starts at -1.
     */
    int currentTrackIndex = -1;

    private TrackInfoLoader loader;

    /**
     * The pending sound action: 1 for ringtone, 2 for notification, 3 for alarm, and -1 when
     * nothing is pending. It must survive the round trip through the permission dialog or the
     * settings screen, and every outcome resets it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * The track index that belongs to pendingPermissionType. It is reset to -1 together with that
     * field.
     */
    private int pendingItemId = -1;

    /**
     * Replaced on each onStart from PodcastPreferences, so this initial value holds only until the
     * first start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int controlsBackgroundColor;

    /**
     * A single toast is kept so that showMessage replaces the text of the toast already on screen
     * instead of queueing a new one for each press.
     */
    private Toast toast = null;

    /**
     * Replaced in applyThemeColors when the toolbar theme attribute resolves or a colour override
     * is passed; otherwise this starting value stays. It tints the active controls and the shuffle
     * or repeat icon when that mode is on.
     */
    private int accentColor = -536870913;
    /**
     * Derived from accentColor in applyThemeColors as the theme's inactive variant; it tints the
     * shuffle and repeat icons while those modes are off.
     */
    private int secondaryColor = -536870913;

    /**
     * Set only by onServiceConnected and cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call so that onStart does not bind a second time before the
     * connection callback arrives. onStop unbinds when either flag is set, so a pending bind is
     * released too.
     */
    private boolean bindingInProgress = false;
    /**
     * Taken from the binder in onServiceConnected. It stays set after onStop unbinds and is
     * cleared only in onDestroy, so code that runs between those two points still sees the old
     * reference.
     */
    private AudioService audioService;

    /**
     * Many context actions check this field and fall back to sending AudioCacheService an intent
     * with the same data when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Fixed feature flags that decide which context entries onCreateTrackContextMenu adds and
     * onContextItemSelected acts on. With these values only the share entry (group 4) of the four
     * is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * When true, the share item in the options menu is always shown as an action; when false, it
     * is removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null, and onStop unregisters the receiver and nulls the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Flipped on every blinker tick; true makes the next tick show the current time and false
     * makes it hide it.
     */
    private boolean blinkState = false;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, is
     * saved in the bundle, and is compared with the no_track string to decide whether the title
     * should be refreshed or blanked.
     */
    private String statusText;

    /**
     * The runnable toggles the current-time view on each tick, which gives the blinking time shown
     * while paused. It is started on Paused and stopped by stopBlinking, which also forces the
     * view visible so that the time never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = ! blinkState;
            }
        }
    });

    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * activity, the main thread, so runnables posted by showTrackInfo and the error paths do their
     * dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and the current time from the service, then reposts itself after 1000
     * ms for as long as the service reports that it is playing. Once playback stops, or once
     * onStop nulls seekBar, the chain ends, and updatePlaybackUi has to start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;

            if (Audio114197.this.seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 from the service writes "0:00" instead of a formatted time.
                if (position != -1) {
                    Audio114197.this.seekBar.setProgress(position);
                    Audio114197.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio114197.this.seekBar.setProgress(position);
                    Audio114197.this.setCurrentTimeText("0:00");
                }
                // The repost happens only while playing, so a paused or stopped player leaves the
                // bar frozen at its last position.
                if (audioService.isPlaying()) {
                    Audio114197.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private int rotation = -1;

    /**
     * Set from the "AutoPlayTrack" intent extra, with -1 meaning none. It is used once, when both
     * the playlist and the service are available, and is then reset to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio114197_activity_title);

        // setInflatedId(NO_ID) lets the inflated root keep the id from its own layout, which
        // applyColors later looks up as R.id.music_controls. If inflate returns null, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (null == controlsStub.inflate()) controlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are looked up lazily here and again in updatePlayButtons, so
        // these fields may be set by whichever runs first.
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

        // Used without a null check, here and in several other methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Detect saved state (showing or getting track info)
        boolean playing = false;

        // Restores the state saved by onSaveInstanceState. The local `playing` becomes true when
        // track info was being shown or fetched, and later decides the zero-age playlist load.
        if (null != savedInstanceState) {
            playing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = playing;

            lastInvalidPage = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                playing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is shown at once, so the title survives rotation before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu, which runs after onCreate, rebuild
            // the refresh item and a running spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Detect an auto-play intent
        Intent autoPlayIntent = getIntent();
        if (null != autoPlayIntent) {
            // A missing extra leaves autoPlayTrack at -1, so nothing is played automatically.
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only an explicit auto-play request set later can trigger
        // the start of track 0.
        autoPlayPending = false;
        // When the playlist manager is already loading or expanding, for example for the instance
        // destroyed by a rotation, no new intent is sent; the broadcast that is already due
        // delivers the playlist to this instance's receiver.
        if (!Audio114197_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio114197_track_types, R.array.Audio114197_track_files);
            if (playlistExpandable) {
                // The playlist is loaded from file, so a refresh action is needed
                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The product is computed in int and
                // fits well below Integer.MAX_VALUE before it is widened to long.
                long maxAgeMsecs = 1000 * 60 * 60 * 24; // One day max age
                // A zero max age makes the manager load the file whatever its age, so the track
                // being inspected is present.
                if (showingTrackInfo || playing) {
                    // Track info is being shown or retrieved, load the file regardless of its age
                    maxAgeMsecs = 0;
                }

                // Send intent to load the playlist
                loadPlaylistFile(maxAgeMsecs);
            } else {
                // Not an expandable playlist, so create it now
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built from the resource arrays directly, with the
                // shuffle and repeat modes read from preferences, so no manager round trip or
                // broadcast is involved.
                builder.path = "Audio114197/playlist_254216_214224_114197";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio114197_track_files, R.array.Audio114197_track_titles, R.array.Audio114197_track_descriptions, R.array.Audio114197_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; expandPlaylist sets the same id, so
                // playlists built either way carry the same value.
                tracksBuilder.id = getClass().getName();
                currentPlaylist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // With no saved state the flags are recomputed from the resources; after recreation
            // the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio114197_track_types, R.array.Audio114197_track_files);
            }

            // See if we should start the refresh spinner
            if (Audio114197_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // This call ensures that if the user presses the volume keys, the device media stream will be adjusted
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no override, so the toolbar theme supplies the accent colour.
        applyThemeColors(-1);
    }

    /**
     * colorOverride == -1 selects the toolbar theme's text colour as accent; any other value is
     * used as the accent directly. The secondary colour is then derived from the accent, and the
     * play, pause, skip, title and time views get the accent while the shuffle and repeat icons
     * get the secondary colour.
     */
    private void applyThemeColors(int colorOverride) {
        if (colorOverride == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = colorOverride;
        }
        // The secondary colour starts as the accent and is replaced by the theme's inactive
        // variant only when the toolbar theme resolves.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // These initial tints are overwritten by setShuffleIcon and setRepeatIcon, which choose
        // accent or secondary by mode once the service connects or a mode changes.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * -1 for the background leaves the controls background unchanged; toolbarColor is passed on,
     * so -1 there restores the theme-derived accent.
     */
    @Override
    protected final void applyColors(int controlsBackgroundColor, int toolbarColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        applyThemeColors(toolbarColor);
    }

    /**
     * Lowercases the activity type and appends "_event", giving "audio_event".
     */
    private String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread on each start, so a preference changed elsewhere applies
        // when the user comes back.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Start/bind to AudioService
        if (! serviceBound && ! bindingInProgress) {
            // Marked before bindService so that a second onStart or a playTrack call before
            // onServiceConnected does not bind again.
            bindingInProgress = true;
            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value passed in every intent to AudioService in this file.
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            // This will normally call onServiceConnected() which will perform initial UI setup
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // This bind has no guard, and onStop unbinds cacheConnection unconditionally, so these two
        // calls must stay paired one to one across each start and stop.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // through the same manager reach these receivers.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter setFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, setFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // On a first start audioService is still null, so this shows the idle state until
        // onServiceConnected calls it again; after a restart the reference kept from the previous
        // binding is used right away.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED status re-expands from the
        // resources, and a SAVED status reloads the file when it is older than a day (86,400,000
        // ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio114197_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(1000 * 60 * 60 * 24); // 1 day max age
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
        // The list position and playback state are written on every pause, so refreshPlaylistView
        // can scroll back to the same row after any recreation.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If we have an expandable playlist, write it out to file when stopping (an intent will be sent to save in the background)
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, since an expand already saves the
            // file because it is sent with SAVE_AFTER_EXPANDING set to true.
            if (! Audio114197_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToDisk();
            }
        }

        // Cancel syncing the playlist to the cache state
        if (syncTask != null) {
            // cancel(true) makes isCancelled true, so the scan loop stops before its next track,
            // and onPostExecute does not redraw a list that is no longer on screen.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from AudioService
        if (serviceBound || bindingInProgress) {
            // Both flags are cleared here, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        // Unconditional, to match the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister receivers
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

        // Release the UI resources
        titleView = null;
        // progressUpdater checks seekBar for null, so clearing it here also ends the once-a-second
        // refresh chain. Both views are looked up again lazily on the next update.
        seekBar = null;
        // Collapses the refresh spinner and clears the deferred-start flag.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // If we are getting track info, stop that
        if (pendingTask != null) {
            // The metadata task is cancelled before the activity goes away, so its callback does
            // not try to show dialogs for a destroyed activity.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Release the service
        audioService = null;

        // Stops the blink ticks so that the runnable stops toggling the time view of this
        // activity.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark on
        // every pause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // The item is written only when a fetch is in progress; otherwise onCreate reads null for
        // "GettingTrackInfo" and the fetch is not resumed.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The keys written here must match those read in onCreate, including the spellings of
        // "LastBad7Html" and "StartProgressWhenActionReady".
        savedState.putString("LastBad7Html", lastInvalidPage);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while dialog 2 is showing;
        // otherwise no offset is stored and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The track info texts are saved even when no dialog is shown, so onCreate always gets
        // back the last values that showTrackInfo produced.
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts a playlist that has only a path, modes and id into the manager's static slot, then
     * sends an EXPAND intent carrying the resource ids of the track files, titles, descriptions
     * and types. The manager's PLAYLIST_EXPANDED or ERROR broadcast ends the spinner started here.
     */
    private void expandPlaylist() {
        // Send intent to expand the playlist data (which will also save it as a JSON file)
        Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114197_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio114197/playlist_254216_214224_114197";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The receiver later reads the expanded playlist back from this same static slot through
        // getCurrentPlaylist.
        Audio114197_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114197_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114197_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114197_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114197_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114197_playlist.json");
        // Because of this extra, the expanded playlist is also written to the same JSON file that
        // loadPlaylistFile reads.
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        // Returns quietly if the view is missing.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created only once; later calls swap in the new playlist so the adapter
        // object and its listeners stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio114197));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }
        // Each new playlist starts a fresh cache scan. The scan does nothing until the cache
        // service is bound, and cacheConnection starts another one on connect.
        startPlaylistCacheTask();

        // Restore the list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences uses a file private to this activity, which is separate from the shared
        // file returned by getPrefs that holds the shuffle and repeat modes.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Handle a pending auto-play
        if (currentPlaylist != null && audioService != null) {
            // An explicit track from the launch intent takes priority over autoPlayPending; both
            // need the playlist and the service, and otherwise the flags remain for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {

                boolean playlistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist, so a paused track from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared after the first attempt even when the condition above kept playback from
                // starting.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playlistPlaying)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method ends without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative indexes, such as the no-position value, are ignored.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        eventName();
        getString(R.string.Audio114197_activity_title);
        // Each play from a row click is recorded under the Audio category with the label
        // "Audio114197".
        Analytics.trackEvent("Audio", "Play", "Audio114197");
    }

    private void playTrack(int trackIndex) {
        // The index is set on the activity's playlist first, so the service, which receives the
        // same Playlist object, starts from that track.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        // A track is played only when the adapter can supply an item at that index and the service
        // reference is set; otherwise nothing happens.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            // Set the playlist and start playback
            audioService.setPlaylist(currentPlaylist);
            // Playback starts from position 0 with auto-resume off, so the service does not
            // continue a previous position for this track.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            // Start the service (maybe already started, doesn't matter)
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            titleView = null;

            // If the service is not bound yet, the same play intent is used for binding, and
            // onServiceConnected does the UI sync instead of the call below.
            if (! serviceBound) {
                bindingInProgress = true;
                // This will call onServiceConnected() which will perform initial UI setup
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // The UI is resynced at once when already bound, since the bind callback will not fire
            // again.
            updatePlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // Named shared preferences for the audio activity, where REPEAT_MODE and PLAYLIST_MODE
        // live; getRepeatMode and getShuffleMode read them back.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The new repeat mode goes to the service, the activity's playlist, the icon and
        // preferences; a null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        setRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference to storage before it returns, so the stored mode is
                // current when the next getRepeatMode reads it.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles the activity's playlist; turning it off only changes the
        // mode field.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Re-shuffle when shuffling is turned on
                currentPlaylist.shuffle();
            }
        }

        // If the audio service has a playlist, update it, too
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        // The service's playlist is reshuffled only when its order differs from the activity's.
        // When both fields point to the same object, which onServiceConnected arranges,
        // hasSameOrder holds and the list is not shuffled twice.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? ! serviceList.hasSameOrder(currentPlaylist) : true)) {
                serviceList.shuffle();
            }
        }

        setShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. Enum valueOf never returns null and throws
     * IllegalArgumentException on an unknown name, so the fallback chain below runs only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Reads PLAYLIST_MODE with SEQUENTIAL as the default; as with the repeat mode, the
            // fallbacks below apply only when there are no preferences.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, the playback state name and the current track index in
     * one commit to the activity's own preferences.
     */
    private void savePlaylistState() {
        // Store the current scroll position
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, the call returns NO_POSITION (-1); 0 is stored instead
            // so that scrollToPosition later gets a valid index.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                // If no item is completely visible, we can get -1
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisiblePosition);

                    if (currentPlaylist != null) {
                        prefsEditor.putString("playerState", currentPlaylist.playbackState.name());

                        int currentTrack = currentPlaylist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentTrack);
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share and refresh items are then kept or removed according to the two flags below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Find the "share" menu item
        if (this.shareMenuEnabled) {
            // Share is pinned to the action bar with its own icon.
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

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    // This method allows menu items to be adjusted according to the current state
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the checked shuffle and repeat items always
        // follow the stored preferences. Any shuffle mode other than SEQUENTIAL checks the "on"
        // item.
        Playlist.ShuffleMode shuffleMode;

        MenuItem shuffleTopItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleTopItem != null) {
            SubMenu shuffleMenu = shuffleTopItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMode = getShuffleMode();
                int selectedShuffleModeItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMenuItem = shuffleMenu.findItem(selectedShuffleModeItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }


        Playlist.RepeatMode repeatMode;

        MenuItem repeatTopItem = menu.findItem(R.id.repeat_mode);
        if (repeatTopItem != null) {
            SubMenu repeatMenu = repeatTopItem.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = getRepeatMode();
                int selectedRepeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedRepeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedRepeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedMenuItem = repeatMenu.findItem(selectedRepeatModeItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not marked as handled are passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Process the selected menu item
        boolean handled = false;
        // The shuffle cases leave handled false, so super.onOptionsItemSelected also runs for them
        // after the mode changes.
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // Save current playlist states, then re-expand the list
                savePlaylistState();
                // The list position is saved first, so refreshPlaylistView can restore it after
                // the expanded playlist arrives.
                expandPlaylist();
                eventName();
                getString(R.string.Audio114197_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio114197");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }

            // These changes apply even when there is no playlist, because setShuffleMode checks
            // each target for null itself.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // With no playlist the repeat choice is ignored and falls through to the superclass.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Stop is sent as an intent to the bound service's class, and nothing happens without
            // a service reference.
            case R.id.stop:
                // Request a stop of the current audio service player
                if (audioService != null) {
                    // The action string comes from the service itself, so this activity does not
                    // need to know its value.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The share text prefers the now-playing text (unless it equals no_track) followed by
            // the uri of a remote item, then the description of the playlist's current item, then
            // a generic label.
            case R.id.share:
                // This is either the now playing text, or the current track description
                String description = "";
                // A title of "T" for a remote item with uri "U" gives the listening_to text for
                // "T", a space, then "U".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += playingTrack.uri;
                    }
                } else {
                    // Get the description from the list
                    if (currentPlaylist != null) {
                        // -1 means the playlist has no current track, which leaves the description
                        // empty.
                        int currentTrackIndex = currentPlaylist.getCurrentIndex();
                        if (currentTrackIndex != -1) {
                            description = describeTrack(currentPlaylist.getCurrentItem());
                        }
                    }
                }
                // The fallback uses the currentTrackIndex field, since the local variable of the
                // same name above is scoped to its own block.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items go to the superclass; its result becomes the return value.
        boolean result = handled;
        if (! handled) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * True only when the service exists, the activity has a playlist, and the service's playlist
     * isSameAs it. Skip buttons, seeking, pause visibility and the service receiver all depend on
     * this check.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Every entry carries the track index as its item id and its action as the group id: 6 for
     * track info, 1 to 3 for the sound settings, 4 for share, plus the cache entries that
     * PlaylistAdapter.addCacheMenuItems adds. onContextItemSelected decodes the same two values.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes, or a missing playlist, produce no entries at all.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem track = currentPlaylist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // Do not offer to set ringtone if the device does not have telephony support
                if (hasTelephony()) {
                    // A ringtone is offered only on devices that report a phone type.
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument is true only when this row is the current track of the playlist
            // the service is playing.
            PlaylistAdapter.addCacheMenuItems(menu, trackIndex, track, audioCacheService, audioService, isPlaylistPlaying() && currentPlaylist.isCurrentIndex(trackIndex));
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is read as the track index; -1 means the entry did not come from a track menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Must match the ids assigned in onCreateTrackContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Opens dialog 3, whose onPrepareDialog starts the metadata fetch for pendingItem.
        if (groupId == 6) {
            // Track info
            if (currentPlaylist != null) {
                AudioItem track = currentPlaylist.getItem(trackIndex);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingItem = track;
                    showDialog(3); // This will eventually result in a call to showTrackInfo(track, trackMetadata)
                }
            }
            return true;
        }

        // For each sound type the steps are: the write-settings check, then the storage
        // permission, then setAsRingtone. A missing write-settings grant detours through the
        // settings screen, and onActivityResult resumes with the storage step.
        switch (groupId) {
            // Nothing happens unless the matching feature flag is set, even if the menu entry was
            // produced elsewhere.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares a single row's description, or shows an error toast when there is no playlist
            // or no item.
            case 4: {
                if (! shareEnabled) break;
                Intent shareIntent = null;
                if (currentPlaylist != null) {
                    AudioItem selectedTrack = currentPlaylist.getItem(trackIndex);
                    if (selectedTrack != null) {
                        String description = describeTrack(selectedTrack);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Builds a PLAY intent for AudioService with the track index, playlist id, manager
            // prefix and title, wraps it in a PendingIntent, and hands it to the cache service as
            // the autoplay intent for the download.
            case 11: {
                // Download the track, then play it
                if (currentPlaylist == null) break;
                // Live streams and items that are not downloadable are skipped without any
                // message.
                AudioItem track = currentPlaylist.getItem(trackIndex);
                if (track == null || ! track.isDownloadable() || track.type.isLiveStream()) break;

                // Each download gets a fresh request code. PendingIntents whose intents differ
                // only in extras are treated as one when the request code matches, and without
                // FLAG_UPDATE_CURRENT the earlier extras would be reused for a different track.
                int requestCode = RequestCodes.next();

                // Create intent to start playback of the audio item, if the file downloads
                Playlist playlist = currentPlaylist;
                // A null or empty title is left out of the extras.
                String defaultTitle = track.title;
                // Targets AudioService by class, so the PendingIntent starts that service directly
                // when it fires.
                Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);

                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                if (playlist != null) {
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                }

                // Along with the PLAYLIST_LOAD_INTENT below, this lets the PLAY intent refer to
                // this activity's playlist manager and its saved JSON file.
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114197_PlaylistManager.getActionPrefix());
                if (defaultTitle != null && ! defaultTitle.isEmpty()) {
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", defaultTitle);
                }
                // The load intent asks the manager to read "Audio114197_playlist.json", the same
                // file that savePlaylistToDisk writes.
                Intent loadPlaylistIntent = Audio114197_PlaylistManager.createLoadIntent(this, "Audio114197_playlist.json");
                // A second fresh request code keeps the nested load intent apart from earlier ones
                // with the same action and target.
                // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
                // requestCode was drawn before the nested load intent's code, so the two
                // PendingIntents have different request codes.
                PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);

                if (playIntent != null) {
                    // If the audio cache service is bound, start the download through it
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(track.uri, false, true, playIntent);
                    } else {
                        // Otherwise, use an intent to start the audio cache service
                        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                        startService(cacheIntent);
                    }
                    eventName();
                    getString(R.string.Audio114197_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114197");
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // A plain download with autoplay false, through the bound service or, when it is not
            // bound, a DOWNLOAD intent.
            case 12: {
                // Download the track
                if (currentPlaylist == null) break;
                // As with download-and-play, live streams and items that are not downloadable are
                // skipped.
                AudioItem track = currentPlaylist.getItem(trackIndex);
                if (track == null || ! track.isDownloadable() || track.type.isLiveStream()) break;

                if (audioCacheService != null) {
                    audioCacheService.download(track.uri, false);
                } else {
                    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                break;
            }
            // Cancelling works only through a bound cache service; there is no intent fallback.
            case 13: {
                // Cancel the download
                if (currentPlaylist == null || audioCacheService == null) break;
                AudioItem track = currentPlaylist.getItem(trackIndex);
                if (track == null) break;
                audioCacheService.cancelDownload(track.uri);
                break;
            }
            // Both group ids play the track exactly as a row click does.
            case 14:
            case 15:
                playTrack(trackIndex);
                eventName();
                getString(R.string.Audio114197_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114197");
                break;
            // Pause acts only when this row is the current track of the playlist the service is
            // playing; for any other row the entry does nothing.
            case 16:
                // Pause, if this is the current track of the playing playlist
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    // startPosition and auto-resume are reset before the pause intent is sent, as
                    // they are before play and stop.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Start the service (maybe already started, doesn't matter)
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            // Stop has the same guard as pause: only the current track of the playing playlist.
            case 17:
                // Stop, if this is the current track of the playing playlist
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Start the service (maybe already started, doesn't matter)
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets a track's stored progress to 0. For the current track of the playing playlist
            // the player also seeks to 0; for any other track only the cache's stored progress
            // changes.
            case 18: {
                // Reset the playback position of the track
                if (audioService != null && currentPlaylist != null) {
                    // The list is redrawn only if something was reset, so the row shows its new
                    // progress.
                    boolean reset = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        // Without a bound cache service only the live position is reset, not the
                        // stored one.
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    // notifyDataSetChanged redraws every row, which is enough to show the changed
                    // progress for this one.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or sends a DELETE intent with the
            // track uri when it is not bound.
            case 19: {
                // Delete the downloaded file
                if (currentPlaylist == null) break;
                AudioItem track = currentPlaylist.getItem(trackIndex);
                if (track == null) break;
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(track.uri);
                } else {
                    Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", track.uri);
                    startService(deleteIntent);
                }
                break;
            }
            // Groups not handled here go to the superclass; all cases above return true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending action and track for the asynchronous paths, then checks the storage
     * permission. If it is denied, the rationale or the system prompt is shown; if it is already
     * granted, setAsRingtone runs at once and the pending state is cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Hang on to this request code so that we can find our callback routine in onRequestPermissionsResult
        pendingPermissionType = requestCode;
        // We also need the index of the selected track so that it can be retrieved after the permission request returns
        pendingItemId = trackIndex;

        // WRITE_EXTERNAL_STORAGE is the only permission checked here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only when the framework says one is due; otherwise the system
            // prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            switch (whichButton) {
                                case Dialog.BUTTON_POSITIVE:
                                    // pendingPermissionType equals the requestCode here, so
                                    // onRequestPermissionsResult sees 1, 2 or 3.
                                    ActivityCompat.requestPermissions(Audio114197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                // Any answer other than OK drops the pending request.
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            } else {
                // The request code doubles as the sound type, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already granted
            switch (requestCode) {
                // Each request code maps to one RingtoneManager type: 1 to ringtone, 2 to
                // notification, 3 to alarm.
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
            // Nothing remains pending once the action has run.
            pendingPermissionType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the whichButton value; a
     * cancel, such as a back press, goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // create().show() displays the dialog immediately; it is not a managed dialog, so it is
        // not recreated after rotation.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 match the ones passed to requestPermissions in requestStoragePermission, and
     * the track comes from pendingItemId rather than from the callback's arguments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array, for a cancelled request, or a denial just drops the
        // request.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Any other code belongs to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // Cleared for every code, including codes handled by the superclass.
        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    // Store a pending request that can be serviced after the returned intent indicates
    // permission has been granted
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Hang onto the request code so that we can find our callback routine in onActivityResult()
        pendingPermissionType = requestCode;
        // We also need the index of the selected track so that it can be retrieved after the permission request returns
        pendingItemId = trackIndex;

        // On OK the system's write-settings screen for this package opens with request code 50,
        // and onActivityResult uses that code to resume; Cancel or a dismissal drops the pending
        // action.
        showPermissionRationale(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS opens the screen where the user allows this
                        // app to change system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this uri has to match the application id, or the screen
                        // opens for a different app.
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        // 50 is the code that onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        );
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier versions grant the permission at
     * install time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only necessary on SDK version 23+ (M)
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Called with the fetched metadata, possibly from a task callback. The fields are cleared
     * right away, and the dialog work is posted to the handler's thread, where dialog 3 is
     * dismissed and dialog 2 is filled and shown.
     */
    void showTrackInfo(final AudioItem pendingItem, final ShoutcastMetadata trackMetadata) {
        // Clearing these first ensures that cancelling the progress dialog no longer finds a task
        // to cancel.
        this.pendingTask = null;
        this.pendingItem = null;

        // handler is final and set at construction, so this branch always posts.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // creates it anew.
                    removeDialog(3);

                    // This is a reference comparison. Only the instance returned by
                    // ShoutcastMetadata.empty() counts as empty; an equal but separate object goes
                    // down the metadata branch.
                    if (trackMetadata == null || trackMetadata == ShoutcastMetadata.empty()) {
                        // No metadata from the stream, so just use the text from the playlist
                        trackInfoTitle = pendingItem.title;
                        // An empty stream section makes onPrepareDialog hide it.
                        trackInfoShoutcast = "";
                    } else {
                        // Show the stream metadata
                        String lineSeparator = System.getProperty("line.separator");
                        // With the line separator "\n" (as on Android), a playlist title "S" and
                        // song "X" give "S\n\nX".
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = pendingItem.title;
                        }

                        // A non-zero status picks the online text; four more lines follow with
                        // listener counts, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    }

                    // This path never fills artist, album or year, so onPrepareDialog always hides
                    // those three sections for it.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item and is not taken from the
                    // stream.
                    trackInfoDescription = pendingItem.description;

                    // Every newly fetched info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);  // this will call onPrepareDialog()

                    // A track whose uri matches lastInvalidPage is logged as "Invalid 7.html"; any
                    // other is logged as "Valid 7.html".
                    if (hasNewTrackInfo(pendingItem.uri)) {
                        Analytics.trackEvent(getActivityType(), "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent(getActivityType(), "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri, and false when the uri equals lastInvalidPage. With lastInvalidPage
     * null, any non-null uri gives true.
     */
    private boolean hasNewTrackInfo(String mediaFilePathNoQuery) {
        return mediaFilePathNoQuery != null && ! mediaFilePathNoQuery.equals(this.lastInvalidPage);
    }

    /**
     * Managed dialogs are created here once and then refilled by onPrepareDialog on each show;
     * removeDialog is what forces a new creation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // 2 is the track info dialog and 3 the progress dialog shown while it loads.
        switch (id) {
            case 2:
                // Inflated with no parent, since the dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later rotation does not restore
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }
                ).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
                break;
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item; if no task
                // is running, only the dialog closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop the running task
                        if (pendingTask != null) {
                            // cancel(true) also interrupts the worker thread if it is blocked.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each of the five sections is shown with its text or hidden entirely, with
        // headings and divider lines toggled together.
        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view was inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern repeats below for album, year, stream info and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The checks are for null and zero length only, so a title made of spaces still
                // counts as present.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Also scroll to the previous position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the new text is laid out; only the
                        // description section restores the saved offset.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the fetch method depends on the item: a live stream uses
            // MetadataFetchTask, a bundled asset uses AssetInfoTask, and anything else uses
            // RemoteInfoTask. Each path sets pendingTask so that cancelling can stop it.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // For live streams, hasNewTrackInfo is checked before any network fetch.
                if (audioItem.type.isLiveStream()) {
                    // Check whether our previous discovery of track info for this page was invalid
                    if (hasNewTrackInfo(audioItem.uri)) {
                        // Kept as pendingItem so that the item is saved with the state and the
                        // fetch restarts after rotation.
                        this.pendingItem = audioItem;
                        // The listener carries the activity and the item, so its callback can
                        // reach showTrackInfo.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio114197TrackDownloadListener(this, audioItem));
                        pendingTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // The last track info retrieved was from an invalid page, so show only the playlist text
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    // An invalid page skips the fetch; showTrackInfo receives
                    // ShoutcastMetadata.empty() and takes the playlist-text branch.
                    return;
                }

                // Non-stream items are reset here for the same reason before the callback is
                // built.
                this.pendingItem = audioItem;
                // Both the asset task and the remote task report through this same callback.
                MetadataCallback callback = new Audio114197TrackInfoCallback(this, audioItem);

                // Assets need an AssetFileDescriptor opened here on the main thread; the task then
                // reads metadata from it.
                if (audioItem.isAsset()) {
                    // Bundled file, the AssetFileDescriptor is needed to extract metadata
                    AssetInfoTask task = new AssetInfoTask(callback);
                    // Set before openFd, so the catch block below has to clear it again.
                    pendingTask = task;
                    try {
                        String fileName = audioItem.uri;
                        String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // With folder "audio" and uri "a.mp3" the path is "audio/a.mp3"; with a
                        // null or empty folder it is just "a.mp3".
                        String filePath = assetFolder != null && ! "".equals(assetFolder) ? assetFolder + "/" + fileName : fileName;
                        // openFd throws IOException for a missing asset, and also for one stored
                        // compressed in the package.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        // On failure the state is cleared and an error task is posted, which ends
                        // the progress dialog with a message.
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio114197TrackInfoErrorTask(this, audioItem));
                        }
                        return;
                    }
                }

                // Remote file
                RemoteInfoTask task = new RemoteInfoTask(callback);
                // The remote task receives the uri as its only parameter.
                pendingTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }

            // Error; no item
            if (handler != null) {
                // With no item to inspect, the failure task runs and the case is logged as an
                // analytics error.
                handler.post(new Audio114197TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Result from starting intent for ACTION_MANAGE_WRITE_SETTINGS
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param intent An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only code 50, from requestWriteSettingsPermission, is handled here; the superclass gets
        // every result afterwards as well.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The grant is checked again instead of trusting resultCode; if the user allowed
                // it, the flow continues to the storage permission step with the stored action and
                // track.
                if (pendingPermissionType != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingPermissionType, pendingItemId);
                }
            } else {
                // Couldn't get permission; the user has to try again
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reports true unless the device says PHONE_TYPE_NONE; a missing TelephonyManager also counts
     * as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // If the telephony service is unavailable, assume telephony support
        return tm != null ? tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and that a ringtone target has telephony. Then
     * it sends SetRingtoneService the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Only MEDIA_MOUNTED, which means writable, passes; read-only or removed storage shows the
        // no-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {

                // An invalid index yields null, which leads to the could-not-get-item toast.
                AudioItem audioItem = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // A live stream can't be set as a ringtone
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // If the device does not have telephony, we cannot set the ringtone
                    if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are still allowed on devices without
                        // telephony; only the ringtone type is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The result comes back as a local RINGTONE_SET or ERROR broadcast, caught by
                    // SetRingtoneReceiver while registered.
                    Intent serviceIntent =
                            new Intent(this, SetRingtoneService.class);
                    // The folder goes along so that the service can locate bundled assets the same
                    // way onPrepareDialog builds their path.
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    serviceIntent.putExtra(
                            "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                // Callers pass only the three RingtoneManager constants, so other values end here.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (album, year, artist)", leaving out empty parts, appends the uri for remote
     * items, and wraps the result in the listening_to string. For example, title "T", album "A",
     * no year and artist "R" give "T (A, R)".
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                // The parentheses are added only if at least one of album, year or artist is
                // present.
                if (hasAlbum || hasYear || hasArtist) {
                    title += " (";
                    // A comma goes before every part except the first one present; year "Y" alone
                    // gives "T (Y)".
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                        if (hasArtist) title += ", " + artist;
                    } else if (hasYear) {
                        title += year;
                        if (hasArtist) title += ", " + artist;
                    } else if (hasArtist) {
                        title += artist;
                    }
                    title += ")";
                }
                description = title;
                // Only remote items get their uri appended, so local assets never reveal a path.
                if (audioItem.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += audioItem.uri;
                }
            } else {
                // With no title, the bare uri is used and no parentheses are added; a null item
                // leaves the description empty.
                String filePathNoQuery = audioItem.uri;
                if (filePathNoQuery != null && filePathNoQuery.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // Even an empty description is still wrapped in the listening_to string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Dispatches by view id: play, pause, stop and skip go to the service as intents. Skip falls
     * back to moving the local playlist index when the service is not on this playlist, shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        // Guards against a null view; ids that match none of the controls do nothing.
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            // Start playback
            if (audioService != null) {
                // Each press hands the current playlist to the service, so play always resumes on
                // this list, starting from its current index.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                // Start the service (maybe already started, doesn't matter)
                Intent playIntent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                // Starts from the playlist's current index, or 0 when there is no playlist.
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                eventName();
                getString(R.string.Audio114197_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114197");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Start the service (maybe already started, doesn't matter)
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Start the service (maybe already started, doesn't matter)
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistPlaying is true only if audioService is non-null, so the service calls in
            // this branch are covered.
            if (isPlaylistPlaying()) {
                Intent skipPreviousIntent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                startService(skipPreviousIntent);
            } else if (currentPlaylist != null){
                // Without playback only the highlighted index moves, and the redraw shows the new
                // current row.
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent skipNextIntent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(skipNextIntent);
            } else if (currentPlaylist != null){
                // MANUAL marks the advance as a user action for the playlist's own next logic.
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newShuffleMode;

            // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            String shuffleMessage = null;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                shuffleMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                shuffleMessage = getString(R.string.audio_shuffle_is_off);
            }

            // Also shows a toast with the shuffle mode message
            setShuffleMode(newShuffleMode, shuffleMessage);
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode newRepeatMode;
            String repeatMessage = null;

            // With OFF the next mode is ONE_TRACK; ONE_TRACK goes to ALL_TRACKS; ALL_TRACKS goes
            // back to OFF.
            switch (getRepeatMode()) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    repeatMessage = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    repeatMessage = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    repeatMessage = getString(R.string.repeat_is_off);
                    break;
                // An unknown mode leaves everything unchanged.
                default:
                    return;
            }

            setRepeatMode(newRepeatMode, repeatMessage);
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start the spinner once the menu item is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and always clears the deferred request, so a spinner asked for
     * earlier does not start later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // This method synchronizes the display state with the audio service
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service is playing this playlist; otherwise
            // everything returns to the idle state.
            if (audioService != null && isPlaylistPlaying()) {
                // Enable the seek bar
                seekBar.setEnabled(true);

                // The maximum is set to the service's duration, so positions from the service map
                // directly onto the bar.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when none is shown yet or it shows no_track, so
                    // an error message set by the receiver is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Current position
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second refresh only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is false for the setProgress calls made by this class, so only
                        // drags by the user seek the player.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Shows pause while playing and play otherwise.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The idle state: the bar is disabled and zeroed, play is shown, both times read
                // "0:00", the title is no_track, and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Redrawn so that the rows drop their playing marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends the manager a LOAD intent for the JSON file with the given maximum age. The manager
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
     * from resources instead.
     */
    private void loadPlaylistFile(long maxAgeInMsecs) {
        // Load playlist
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.action.LOAD", null, this, Audio114197_PlaylistManager.class);
        // The same file name is used by expandPlaylist, savePlaylistToDisk and the
        // download-and-play load intent.
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114197_playlist.json");
        // Zero means the file is used whatever its age; 86,400,000 means a file older than a day
        // is rejected.
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMsecs);
        startService(loadIntent);
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write that playlist to
     * the JSON file.
     */
    private void savePlaylistToDisk() {
        // Save playlist
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.action.SAVE", null, this, Audio114197_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114197_playlist.json");
        // The slot is set before the intent, so the playlist is in place when the manager handles
        // the save.
        Audio114197_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    // This is a convenience method that adjusts the visibility of play/pause controls
    // depending on whether audio is playing.
    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only if playing is true and the
        // service is on this playlist.
        boolean showPause = playing;
        if (! isPlaylistPlaying()) {
            showPause = false;
        }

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


    /**
     * SEQUENTIAL shows the plain shuffle icon tinted with the secondary colour, and SHUFFLE keeps
     * the current drawable and tints it with the accent.
     */
    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // getDrawable without a theme argument resolves against the app's resources.
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Only the tint changes, so SHUFFLE relies on the drawable already set by the
                // layout or by the SEQUENTIAL case.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the repeat icon in the accent.
     */
    private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode that swaps in a different drawable.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one toast; empty or null messages are ignored.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text, and each message then replaces its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached, so calls made before the controls exist do
     * nothing.
     */
    private void setTotalTimeText(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stored before the view check, so the text is saved with the state even when the view is
        // not there.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Does nothing until the time view has been found, because setCurrentTimeText is what looks it
     * up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Carries the position and state of the service's playlist over to the given playlist, then hands it to the service
    private void syncServicePlaylist(Playlist playlist) {
        // If the service's playlist matches the current one, only the state is copied. If it is a
        // different playlist (not isSameAs), nothing is handed over. Otherwise the new playlist's
        // index is moved to the track the service is playing.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares against the field currentPlaylist, which the callers have already
                // replaced with the argument.
                if (! servicePlaylist.matches(currentPlaylist)) {
                    // A different playlist playing in the service keeps it; the method returns
                    // before setPlaylist.
                    if (! servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept if its item is the one actually playing.
                    int targetIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched for in the new playlist, first as an
                    // item and then by uri.
                    if (targetIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            // Lookup by item comes first; the uri search covers an entry rebuilt
                            // with the same uri.
                            targetIndex = playlist.indexOf(playingTrack);
                            if (targetIndex == -1) {
                                // Not found, search by filename
                                targetIndex = playlist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    // A track that cannot be found leaves the playlist's index as it was.
                    if (playlist.isValidIndex(targetIndex)) {
                        playlist.setCurrentIndex(targetIndex);
                    }
                }
                // Copy the player state
                playlist.playbackState = audioService.getState();
            }
            // The service always gets the argument playlist here, from position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Sets up the UI once the player service binds: it syncs the controls, starts the blink when
     * paused, then either adopts the service's playlist instance or hands the activity's playlist
     * over. Pending auto-play runs last, and the mode icons are refreshed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef holds the service.
            ServiceBinder audioBinder = (ServiceBinder)binder;
            // Get service
            audioService = (AudioService)audioBinder.serviceRef.get();
            serviceBound = true;

            // Sync up state
            updatePlaybackUi();

            // A service found paused on this playlist starts blinking at once.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Both references are needed before playlists can be compared or passed on.
            if (currentPlaylist != null && audioService != null) {
                Playlist curService = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with the activity's playlist.
                if (curService != null && 0 != curService.size()) {
                    if (currentPlaylist.isSameAs(curService)) {
                        // Adopting the service's instance means both refer to one object, so later
                        // index and state changes by the service appear in the list without
                        // copying.
                        currentPlaylist = curService;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(curService);
                        }
                    }
                } else {
                    // The service starts at position 0 with auto-resume off.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Same rule as refreshPlaylistView: play only if stopped, or if paused on another
                // playlist.
                if (autoPlayTrack >= 0) {

                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }

                    // Clear these flags
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    // This branch starts track 0 without checking whether the service is stopped
                    // or paused.
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // Assert icons
            setShuffleIcon(getShuffleMode());
            setRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service selects "audio_cache.dat" and loads "Audio114197_cache.dat" for
     * merging, then a scan starts, so the scan runs after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)audioBinder.serviceRef.get();
            cacheBound = true;

            // The file selection comes before the merge load.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio114197_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Only the flags are cleared; audioCacheService keeps its last reference.
            loader = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // A call made before the cache service is bound does nothing; cacheConnection calls again
        // once binding completes.
        if (audioCacheService != null) {
            // cancel(true) makes the old scan stop before its next track, and AsyncTask does not
            // deliver onPostExecute for a cancelled task.
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            // The activity must be set before execute, because doInBackground reads its fields
            // right away.
            syncTask.activity = this;
            // AsyncTask.execute runs tasks one at a time on the default serial executor.
            syncTask.execute();
        }
    }



    /**
     * Broadcast receiver for results returned to us from the ringtone-setting service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Receives the local RINGTONE_SET and ERROR broadcasts registered in onStart; both actions
         * are matched here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Broadcast receiver for messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED adopt the manager's playlist, apply the stored modes, sync the
         * service and redraw. NOT_LOADED falls back to an expand, and ERROR stops the spinner for
         * expand failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // skipServiceUpdate is computed before currentPlaylist is replaced, so it compares the
            // service's playlist with the old list.
            if ("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it has no playlist or the current one
                boolean skipServiceUpdate = audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist));

                // Modes from preferences override whatever modes the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The result comes from the manager's static slot; a null slot leaves the UI
                // unchanged.
                Playlist savedPlaylist = Audio114197_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    currentPlaylist = savedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The new playlist's index follows the track the service is playing before the
                    // list is redrawn.
                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();
                    setShuffleIcon(getShuffleMode());
                    setRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylistToDisk();

                    // The service gets the new list only if it had none, or had the list now being
                    // replaced.
                    if (! skipServiceUpdate) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Refresh the visible controls
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that is missing or too old triggers an expand from resources, which also
                // saves the file.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new playlist only if it has no playlist or the current one
                boolean skipServiceUpdate = audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist));

                // As in the loaded case, the modes from preferences win and the service keeps an
                // unrelated playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio114197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshPlaylistView();
                    setShuffleIcon(getShuffleMode());
                    setRepeatIcon(getRepeatMode());

                    if (! skipServiceUpdate) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                // Done attempting to expand
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114197.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; valueOf throws on any other name.
                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING has an effect, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Broadcast receiver for messages from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service is playing this activity's playlist, so a
         * service playing another list leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Because of this check, an ERROR broadcast for another playlist is not shown here
            // either.
            if (! isPlaylistPlaying()) {
                return;
            }

            // The state name in the extra maps to an AudioService.PlaybackState constant.
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button shows, blinking stops, and the progress
                    // resets to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here because onStop may have nulled it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full resync, which also restarts the progress refresh.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Each state change redraws the rows so that the playing mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress bar
                if (seekBar != null) {
                    // Positions arrive in the same units as getCurrentPosition; a missing extra
                    // moves the bar to 0.
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the "now playing" text
                String trackTitle = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, any title other than no_track is
                // blanked, which matches the Stopped handling above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    if (! statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                // Also updates statusText through setTrackTitle.
                setTrackTitle(trackTitle);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next title update.
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Broadcast receiver for messages from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A raw AsyncTask whose result is a Boolean that is true when any cache entry changed, in
     * which case onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startPlaylistCacheTask before execute; the background thread then reads the
         * activity's fields through it.
         */
        Audio114197 activity;

        @Override
        protected final void onPostExecute(Object successfulUpdate) {
            // A cancelled task, a false result or a missing recycler view skips the redraw.
            if (!this.isCancelled() && ((Boolean) successfulUpdate).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

        }

        /**
         * Walks every track and fixes its cache entry. A cached flag or a DOWNLOADED state is
         * checked against the file on disk, queued downloads are restarted, and, when the service
         * is playing this list, the playback state of the playing track is written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Remains false if the playlist or the cache service is missing.
            boolean successfulUpdate = false;
            if (null != activity.currentPlaylist && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // The two loops differ only in whether playback states are also written.
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, playlistPlaying is false, so the
                    // playback-state branch at the end never runs for any track.
                    AudioItem playingTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.currentPlaylist.size();
                    successfulUpdate = false;
                    // isCancelled is checked on every iteration, so a cancel stops the loop
                    // between tracks.
                    for (int trackIndex = 0; trackIndex < playlistSize && ! isCancelled(); ++trackIndex) {
                        AudioItem item = activity.currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            String filePathNoQuery = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);

                            // Tracks without a cache entry are skipped apart from the
                            // playback-state step.
                            if (activity.audioCacheService.hasEntry(filePathNoQuery)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(filePathNoQuery);
                                // A cached entry stays cached only if caching is enabled and its
                                // named file exists; otherwise the in-cache flag is cleared.
                                if (cacheEntry.cached) {
                                    // Offline-available file, check that the cached file still exists
                                    if (! (cachingEnabled && activity.audioCacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheEntry.fileName)).exists())) {
                                        activity.audioCacheService.setInCache(filePathNoQuery, false);
                                        successfulUpdate = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download with its file present is marked as in
                                    // cache; a missing file resets the state to NONE.
                                    if (cachingEnabled && activity.audioCacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheEntry.fileName)).exists()) {
                                        activity.audioCacheService.setInCache(filePathNoQuery, true);
                                    } else {
                                        activity.audioCacheService.setState(filePathNoQuery, CacheItem.CacheState.NONE);
                                    }
                                    // Either outcome counts as a change.
                                    successfulUpdate = true;
                                }
                                // The state is read from the entry fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheEntry.state;
                                // QUEUED items are downloaded again only when auto-download is on,
                                // and only if they are downloadable and not live streams.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart the download of queued items
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! playlistPlaying || ! isPlayingTrack)) {
                                    // A track marked as playing or streaming that is not the
                                    // current playing track is set back to STOPPED.
                                    activity.audioCacheService.setState(filePathNoQuery, CacheItem.CacheState.STOPPED);
                                    successfulUpdate = true;
                                }
                            }

                            // If we are playing and this is the current track, update the playback state
                            if (playlistPlaying && isPlayingTrack) {
                                // The playing track becomes STREAMING or PLAYING depending on the
                                // source, or PAUSED when paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(filePathNoQuery, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(filePathNoQuery, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(filePathNoQuery, CacheItem.CacheState.PAUSED);
                                } else {
                                    // Any other service state leaves the entry unchanged and does
                                    // not count as a change.
                                    continue;
                                }
                                successfulUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int playlistSize = activity.currentPlaylist.size();
                    successfulUpdate = false;
                    for (int trackIndex = 0; trackIndex < playlistSize && ! isCancelled(); ++trackIndex) {
                        AudioItem item = activity.currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            String filePathNoQuery = item.uri;

                            if (activity.audioCacheService.hasEntry(filePathNoQuery)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(filePathNoQuery);
                                // A cached entry whose file is present is skipped without counting
                                // as a change.
                                if (cacheEntry.cached) {
                                    // Offline-available file, check that the cached file still exists
                                    if (cachingEnabled && activity.audioCacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheEntry.fileName)).exists()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(filePathNoQuery, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED are skipped.
                                    if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cachingEnabled && activity.audioCacheService != null && cacheEntry.fileName != null && cacheEntry.fileName.length() > 0 && new File(activity.audioCacheService.getPath(cacheEntry.fileName)).exists()) {
                                            activity.audioCacheService.setInCache(filePathNoQuery, true);
                                        } else {
                                            activity.audioCacheService.setState(filePathNoQuery, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                // Every path that reaches this line changed the entry.
                                successfulUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                // With no cache service bound, no entries are touched and the result is false.
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed so that onPostExecute can unbox the result as a Boolean.
            return new Boolean(successfulUpdate);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }


}
