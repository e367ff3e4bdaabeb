/*
 * Runs one audio playlist screen: a RecyclerView of tracks, a bar of player controls and menus
 * whose actions are carried out by a bound AudioService for playback, an AudioCacheService for
 * downloads, and a playlist manager service that loads, expands and saves this screen's playlist
 * file. onCreate either builds the playlist from resource arrays at once or asks the manager for
 * it. onStart binds both services and registers local broadcast receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Service callbacks and broadcasts
 * feed back into the shared playlist field, the seek bar, the title text and the list rows, while
 * shuffle and repeat modes live in shared preferences. Track info, ringtone, sharing and download
 * actions come from each row's context menu, with permission dialogs and managed dialogs carrying
 * their state across recreation.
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

/**
 * Acts as its own click listener for the control bar and as the adapter's track-click and
 * track-menu listener, so list rows call straight back into playTrack and
 * onCreateTrackContextMenu.
 */
public class Audio34174 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{

    private static boolean firstRun = true;
    /**
     * Held statically so every instance of this screen asks the same helper object;
     * isHelperEnabled passes it the key "none".
     */
    private static AndromoActivity.ActivityHelper sharedState = new AndromoActivity.ActivityHelper();

    /**
     * Background of the music controls bar, set by applyColors only when a top bar color other
     * than -1 arrives.
     */
    private int barColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;
    /**
     * Set from the service binder when the connection arrives and cleared only in onDestroy, so
     * every use checks for null; while it is null, play, pause and autoplay requests are not sent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound cache service; while it is null, the download and delete paths fall back to explicit
     * startService intents, and the cache scan and cancel-download paths do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one cache scan is kept: starting a new one cancels the previous, and onStop cancels
     * and drops it.
     */
    private CacheStatusTask playlistCacheTask;
    /**
     * Content view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the track info description; set to 0 for fresh info and reapplied by a
     * posted scrollTo after the dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo and saved across recreation;
     * onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // track whose info is being fetched; kept so the task can be canceled with the progress dialog
    AudioItem pendingTrackItem;
    /**
     * Fetch started by onPrepareDialog for the progress dialog; canceled when that dialog is
     * canceled or the activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared with a track's uri by isNewBadHtml and saved under its own instance state key;
     * volatile, so a write from a worker thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than being built in onCreate
     * from the resource arrays; it decides whether onRestart reloads and onStop saves the playlist
     * file.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistAdapter or the service connection starts track 0 once both the
     * playlist and the service exist, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChangeRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the options menu is built or when the item was removed; while
     * it is null, showRefreshAction records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for playlists the manager
     * expands.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; saved so a recreated activity refills the dialog
     * with the same contents.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be swapped for the service's instance on connection,
     * or for the manager's after a load or expand, and the adapter is pointed at the new one each
     * time.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheUpdater;
    /**
     * Control views are looked up lazily and cached; onStop drops seekBar and trackTitleView so
     * the next use finds the current views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to TrackLabels when a share has no text of its own; it starts at -1.
     */
    int currentTrackIndex = -1;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm sound, with the track
     * index in pendingRequestIndex. Both stay set across the rationale dialog, the system settings
     * screen and the permission result, and return to -1 once the request ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick taps on the mode buttons change its text instead of
     * queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar; applyToolbarColors overwrites activeColor when a theme color or
     * an explicit color is available, then derives inactiveColor from it.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Context menu options: an item is added, and its selection acted on, only while its flag is
     * true. Share starts on; ringtone, notification and alarm start off.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick; true means the next tick makes the current time visible.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread; track info callbacks post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is available.
     */
    int lastRotation = -1;
    /**
     * Track to start, from the AutoPlayTrack intent extra; -1 means none. It is reset to -1 after
     * the first check against a connected service, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the shared helper, with the key "none", whether its features are on for this screen.
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return sharedState.isEnabled( this, "none" );
    }

    /**
     * Activity class names read from a string array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString( R.string.Audio34174_activity_title );
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView( R.layout.audio_main );
    }


    /**
     * Loads a new ad into the content ad container after the base class refresh.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Reports that this screen is not the app's root activity.
     */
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

    /**
     * Builds the name "audio_event" from the activity type name.
     */
    private static String logAudioEvent()
    {
        return ( "Audio".toLowerCase() + "_event" );
    }

    /**
     * Wires the control bar and list, restores saved UI state and then obtains a playlist one of
     * three ways: wait for a playlist manager that is already busy, ask it to load the saved file,
     * or build the playlist from resource arrays right away. Binding and receiver registration
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // Obtained here because onStart registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio34174_activity_title );

        // player controls
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            // The stub is inflated with the controls layout; NO_ID leaves the inflated view with
            // the id its own layout gives it.
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            if ( stub.inflate() == null )
            {
                // If inflation yields nothing, the stub is hidden so it takes no space.
                stub.setVisibility( View.GONE );
            }
        }
        // Same lazy lookup as updatePlayPauseButtons; each control found gets this activity as its
        // click listener, and controls absent from the layout are skipped.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton prev = (ImageButton) findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setOnClickListener( this );
        }
        ImageButton next = (ImageButton) findViewById( R.id.next );
        if ( next != null )
        {
            next.setOnClickListener( this );
        }

        ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
        {
            shuffle.setOnClickListener( this );
        }

        ImageButton repeat = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeat != null )
        {
            repeat.setOnClickListener( this );
        }

        // The recycler must exist in the layout; unlike the controls it is not null-checked. Fixed
        // size tells the RecyclerView that adapter changes never alter its own size.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // true when track info is shown or still being fetched
        boolean trackInfoPending;

        // Restores what onSaveInstanceState wrote, under the same keys. A saved pending item means
        // a track info fetch was running, which also counts as track info in progress for the load
        // decision below.
        if ( savedInstanceState != null )
        {
            // restore state
            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            // Restoring the item lets the progress dialog start its fetch again when it is
            // prepared after recreation.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackItem != null )
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            // An absent key gives 0, which is the case when the info dialog was not showing at
            // save time.
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                // The title text is put back at once; setTrackTitle also stores it in statusText
                // again.
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if ( intent != null )
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayPending = false;
        // While the manager is still loading or expanding, no adapter is set here; the
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers the playlist once onStart has
        // registered the receiver.
        if ( Audio34174_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // the playlist manager is still loading or expanding; the adapter is set once it reports back
            if ( savedInstanceState == null )
            {
                // Only on a first creation; after recreation both flags come from the saved state
                // instead.
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio34174_track_types, R.array.Audio34174_track_files );
            }
            if ( Audio34174_PlaylistManager.isExpanding( this ) )
            {
                // Shows the refresh spinner, or records the request for onCreateOptionsMenu when
                // the menu is not built yet.
                showRefreshAction();
            }
        }
        else
        {
            // Manager idle: expandable playlists are loaded from the saved file, others are built
            // right here.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio34174_track_types, R.array.Audio34174_track_files );
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // Max age is one day (86,400,000 ms) on a normal start and 0 when the track info
                // dialog is showing or being fetched, which happens after recreation. The value
                // reaches the manager as the MAX_AGE_MILLISECS extra.
                long maxAge = ( !showingTrackInfo && !trackInfoPending )? DateUtils.DAY_IN_MILLIS: 0L;
                loadPlaylistWithMaxAge( maxAge );
            }
            else
            {
                // Builds the playlist synchronously from the four resource arrays, with the stored
                // shuffle and repeat modes, then shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Audio34174/playlist_254216_214224_34174";

                Playlist.PlaylistExpander b = expander.addTracks( this, R.array.Audio34174_track_files, R.array.Audio34174_track_titles,
                        R.array.Audio34174_track_descriptions, R.array.Audio34174_track_types );

                b.loadMode = Playlist.LoadMode.AUTOMATIC;
                b.shuffleMode = loadPlaylistMode();
                b.repeatMode = loadRepeatMode();
                // expandPlaylist gives its playlist the same class-name id.
                b.id = getClass().getName();
                playlist = b.build();

                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if ( display != null )
        {
            // Rotation is recorded only when a default display is available.
            lastRotation = display.getRotation();
        }

        // -1 asks for colors from the toolbar theme.
        applyToolbarColors( -1 );
    }

    // -1 selects the color from the toolbar theme
    private void applyToolbarColors( int mainColor )
    {
        // -1 takes activeColor from the toolbar theme's text color, leaving it as is when no theme
        // is set; any other value is used directly. inactiveColor starts equal to activeColor and
        // is then derived from it through the theme. Shuffle and repeat indicators get the
        // inactive tint here; updateModeButtons later gives the active tint to modes that are on.
        if ( mainColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                activeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
            }
        }
        else
        {
            activeColor = mainColor;
        }

        inactiveColor = activeColor;

        // The theme is looked up again because the active color may have come from the argument
        // rather than the theme.
        int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext( this, toolbarTheme ), activeColor );
        }

        // Each control is tinted only if the inflated layout contains it.
        ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null )
        {
            play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null )
        {
            pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if ( trackTitle != null )
        {
            trackTitle.setTextColor( activeColor );
        }
        TextView timeCurrent = (TextView) findViewById( R.id.time_current );
        if ( timeCurrent != null )
        {
            timeCurrent.setTextColor( activeColor );
        }

        ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null )
        {
            next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null )
        {
            shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeat != null )
        {
            repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView timeTotal = (TextView) findViewById( R.id.time_total );
        if ( timeTotal != null )
        {
            timeTotal.setTextColor( activeColor );
        }
    }

    /**
     * Called with the theme colors; -1 for the top bar leaves the control bar background
     * unchanged, while mainColor, even -1, is passed on to applyToolbarColors.
     */
    @Override
    protected final void applyColors( int topBarColor, int mainColor )
    {
        if ( topBarColor != -1 )
        {
            barColor = topBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor( barColor );
            }
        }

        applyToolbarColors( mainColor );
    }


    /**
     * Binds the playback service unless a bind is already requested, starts and binds the cache
     * service, and registers the receivers dropped in onStop. The controls are then reset from
     * whatever service state is known; the connection callbacks refresh them again when binding
     * completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read here but not sent: the bind intent below carries player type 0.
        playerType = PodcastPreferences.getDefaultPlayMode( this );
        if ( !serviceBound && !serviceStarting )
        {
            // Marked before binding so a second onStart or a playTrack does not bind again before
            // the connection arrives.
            serviceStarting = true;

            Intent boundIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class );
            boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );
            bindService( boundIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
        startService( cacheIntent );
        // Bound on every onStart because onStop unbinds it unconditionally.
        bindService( cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE );

        // Each receiver is created and registered only if onStop has cleared it, so a start never
        // registers one twice. Registration is with the local broadcast manager, so only
        // broadcasts sent inside this app's process arrive.
        if ( audioServiceReceiver == null )
        {
            // Playback service broadcasts: state, now-playing text, position, track change and
            // error.
            IntentFilter filter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }
        if ( ringtoneReceiver == null )
        {
            // Result broadcasts from SetRingtoneService.
            IntentFilter filter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }
        if ( playlistManagerReceiver == null )
        {
            // Playlist manager broadcasts for this screen: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Runs before binding completes, so without a connected service it shows the no-track
        // state.
        refreshPlayerControls();
    }

    /**
     * Only manager-driven playlists react: an EXPANDED status runs the expansion again and a SAVED
     * status reloads the file with a one-day max age; any other status keeps the current playlist.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            // Ads refresh here only for manager-driven playlists.
            AdManager.refresh();

            PlaylistStatus status = Audio34174_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylistWithMaxAge( DateUtils.DAY_IN_MILLIS );
            }
        }
    }
    

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll and playback position on each pause. configChangeRetained is cleared
     * because the retain hook, when there is one, runs after this pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        configChangeRetained = false;
    }

    /**
     * Undoes onStart: saves the playlist file, stops the cache scan, unbinds both services and
     * unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // file do not overlap.
        if ( playlistExpandable && !Audio34174_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylistToFile();
        }

        if ( playlistCacheTask != null )
        {
            playlistCacheTask.cancel( true );
            playlistCacheTask = null;
        }

        // unbindService throws for a connection that was never bound, hence the flag check; the
        // cache connection is bound in every onStart, so it is unbound without one.
        if ( serviceBound || serviceStarting )
        {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService( audioCacheServiceConnection );
        cacheServiceBound = false;

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Dropped so lookups after a restart find the current views.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears any deferred request.
        hideRefreshAction();
    }

    /**
     * Cancels a running track info fetch and drops the service reference before the base class
     * tears down, and stops the blink timer so it does not keep toggling the time view.
     */
    @Override
    protected void onDestroy()
    {
        if ( pendingInfoTask != null )
        {
            pendingInfoTask.cancel( true );
            pendingInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
        super.onDestroy();
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores. The pending item is written only while a fetch is
     * running, and the scroll position only while the info dialog and its scroll view exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState( outState );

        if ( pendingTrackItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if ( showingTrackInfo && trackInfoView != null )
        {
            View view = trackInfoView.findViewById( R.id.scrollview );
            if ( view != null )
            {
                // Read from the live scroll view so the restored dialog reopens at the same place.
                trackInfoScrollY = view.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState( savedInstanceState );
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to the playlist file. The manager receives an empty playlist carrying path, modes and
     * id through its static setCurrentPlaylist, and the resource ids through extras. The refresh
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent boundIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio34174_PlaylistManager.class );

        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander( this );
        b.path = "Audio34174/playlist_254216_214224_34174";

        b.loadMode = Playlist.LoadMode.AUTOMATIC;
        b.shuffleMode = loadPlaylistMode();
        b.repeatMode = loadRepeatMode();
        b.id = getClass().getName();
        // Handed over before the intent is sent, so the manager finds it when it handles the
        // request.
        Audio34174_PlaylistManager.setCurrentPlaylist( b.build() );

        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio34174_track_files );
        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio34174_track_titles );
        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio34174_track_descriptions );
        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio34174_track_types );

        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34174_playlist.json" );

        // Saving after expanding is why the PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED,
        // does not save.
        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( boundIntent );

        showRefreshAction();
    }

    /**
     * Shows the current playlist, starts a cache scan, scrolls to the saved row and handles
     * pending autoplay. Returns at once if the recycler is not there.
     */
    private void refreshPlaylistAdapter()
    {
        if ( recyclerView == null )
        {
            return;
        }

        // we create a new adapter when there is no pre-existing adapter:
        if ( recyclerView.getAdapter() == null )
        {
            // The first call creates the adapter with this activity as the click and menu
            // listener; later calls swap its playlist.
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio34174 ) );
        }
        // otherwise, we just update the current adapter:
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }
        // Starts only when the cache service is bound; otherwise the cache connection callback
        // starts it.
        startPlaylistCacheTask();

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            // Row saved by saveListPosition; 0 when none was saved.
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Autoplay needs both the playlist and the service; without the service it waits for
        // onServiceConnected, which makes the same check.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean playlistsEqual = playlist.isSameAs( audioService.getPlaylist() );
                // && binds tighter than ||: play when the service is stopped, or paused on a
                // different playlist. A service paused on this playlist keeps its place, yet the
                // request is still consumed below.
                if ( audioService.isStopped() || audioService.isPaused() && !playlistsEqual )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending autoplay nothing else is done.
                if ( !autoPlayPending )
                {
                    return;
                }
                boolean playlistsEqual = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !playlistsEqual )
                {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }


    /**
     * Negative indices are ignored; a valid tap plays the track and records a Play analytics
     * event.
     */
    @Override
    public final void onTrackClicked( int trackIndex )
    {
        if ( trackIndex < 0 )
        {
            return;
        }
        playTrack( trackIndex );
        logAudioEvent();
        getString( R.string.Audio34174_activity_title );
        Analytics.trackEvent( "Audio", "Play", "Audio34174" );
    }


    /**
     * Makes trackIndex current on the activity playlist and, if the adapter has an item at that
     * index and the service reference exists, hands the playlist to the service and sends it the
     * play action for that index. The playlist index changes even when nothing is sent.
     */
    private void playTrack( int trackIndex )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }

        // get track item just to make sure we have a valid track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = ( adapter != null )? adapter.getItem( trackIndex ): null;
        if ( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            // Start position 0 and autoResume off make the track start from its beginning rather
            // than a stored position.
            audioService.startPosition = 0;

            audioService.setAutoResume( false );

            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex );
            // Play goes through startService so the service keeps running after this screen
            // unbinds.
            startService( playIntent );

            // Cleared so the next title update looks the view up again.
            trackTitleView = null;

            // If the connection has not arrived, the play intent is also used to bind;
            // refreshPlayerControls then runs from onServiceConnected.
            if ( !serviceBound )
            {
                serviceStarting = true;
                bindService( playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            refreshPlayerControls();
        }
    }


    /**
     * Named preferences file holding the shuffle and repeat modes; list position and player state
     * go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences( "com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            String value = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            // valueOf returns a constant or throws for an unknown name, so the fallback below runs
            // only when getPrefs returns null.
            repeatMode = Playlist.RepeatMode.valueOf( value );
        }

        if ( repeatMode == null )
        {
            // Fallback order: the activity playlist, then the service, then OFF.
            repeatMode = ( playlist != null )? playlist.repeatMode
                    : ( audioService != null )? audioService.getRepeatMode()
                    : Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same as loadRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadPlaylistMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            String value = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            playlistMode = Playlist.ShuffleMode.valueOf( value );
        }

        if ( playlistMode == null )
        {
            playlistMode = ( playlist != null )? playlist.shuffleMode
                    : ( audioService != null )? audioService.getShuffleMode()
                    : Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }


    /**
     * Applies a repeat mode everywhere it lives: the service, the activity playlist, the indicator
     * and the preferences. commit writes synchronously, so a loadRepeatMode right after sees the
     * new value. The toast appears only for a non-empty message; menu selections pass null.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMsg )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton( repeatMode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
        {
            showToast( toastMsg );
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, updates the
     * indicator and stores the mode.
     */
    private void setPlaylistMode( Playlist.ShuffleMode playlistMode, String toastMsg )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = playlistMode;
            if ( playlistMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // Only turning shuffle on reorders; switching to SEQUENTIAL leaves the current
                // order in place.
                playlist.shuffle();
            }
        }
        Playlist s = ( audioService != null )? audioService.getPlaylist(): null;
        if ( s != null )
        {
            s.shuffleMode = playlistMode;
            if ( playlistMode == Playlist.ShuffleMode.SHUFFLE )
            {
                // With no activity playlist the service's playlist is always shuffled; otherwise
                // only when hasSameOrder reports it differs from the activity playlist. After
                // onServiceConnected both fields may name one instance, which the shuffle above
                // has already reordered.
                boolean differentPlaylist = ( playlist != null )? !s.hasSameOrder( playlist ): true;
                if ( differentPlaylist )
                {
                    s.shuffle();
                }
            }
        }
        updateShuffleButton( playlistMode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", playlistMode.name() );
                editor.commit();
            }
        }

        if ( toastMsg != null && toastMsg.length() > 0 )
        {
            showToast( toastMsg );
        }
    }


    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's preferences.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            int topItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, as with an empty list; 0 is
            // stored then.
            if ( topItemPosition == RecyclerView.NO_POSITION )
            {
                topItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", topItemPosition );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Builds the options menu: share shown as an action with its icon when enabled, refresh kept
     * only when needRefreshAction is set, then the base class adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        if ( shareActionEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            // Replays a spinner request made before the menu existed.
            if ( startProgressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            // Cleared so showRefreshAction and hideRefreshAction do not touch a removed item.
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }


        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Runs each time the menu opens and checks the shuffle and repeat submenu items matching the
     * stored modes, so they always reflect the last choice.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleMenuItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleMenuItem != null )
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if ( shuffleSubMenu != null )
            {
                // check the current shuffle mode
                MenuItem shuffleModeMenuItem = null;
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                switch ( shuffleMode )
                {
                    case SEQUENTIAL:
                        shuffleModeMenuItem = shuffleSubMenu.findItem( R.id.shuffle_mode_off );
                        break;
                    // Any mode other than SEQUENTIAL checks the shuffle-on item.
                    default:
                    case SHUFFLE:
                        shuffleModeMenuItem = shuffleSubMenu.findItem( R.id.shuffle_mode_on );
                        break;
                }
                if ( shuffleModeMenuItem != null )
                {
                    shuffleModeMenuItem.setChecked( true );
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem( R.id.repeat_mode );
        if ( repeatMenuItem != null )
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if ( repeatSubMenu != null )
            {
                // check the current repeat mode
                MenuItem repeatModeMenuItem = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch ( repeatMode )
                {
                    case ONE_TRACK:
                        repeatModeMenuItem = repeatSubMenu.findItem( R.id.repeat_mode_single );
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItem = repeatSubMenu.findItem( R.id.repeat_mode_all );
                        break;
                    // Any unknown repeat mode checks the off item.
                    default:
                    case OFF:
                        repeatModeMenuItem = repeatSubMenu.findItem( R.id.repeat_mode_off );
                        break;
                }
                if ( repeatModeMenuItem != null )
                {
                    repeatModeMenuItem.setChecked( true );
                }
            }
        }


        return super.onPrepareOptionsMenu( menu );
    }


    /**
     * Handles the options menu; items it consumes return true, the rest go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
                // This item only shows the no-current-track message.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                consumed = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved first because refreshPlaylistAdapter scrolls back
                // to the stored row once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                logAudioEvent();
                getString( R.string.Audio34174_activity_title );
                Analytics.trackEvent( "Audio", "Refresh", "Audio34174" );
                Analytics.trackEvent( "Audio", "Refresh", null );

                consumed = true;
            }
            break;


            case R.id.shuffle_mode_on:
            {
                // consumed stays false for both shuffle items, so after the mode is applied the
                // base class also receives the selection.
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
            }
            break;
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Repeat mode changes only with a playlist loaded; otherwise the item falls
                // through to the base class.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    consumed = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    consumed = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    consumed = true;
                }
            }
            break;

            case R.id.stop:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                consumed = true;
                break;

            // Share text comes from the service when it has a track, from the activity playlist's
            // current item otherwise, and from TrackLabels as a last resort.
            case R.id.share:
            {
                String listeningToText = "";
                if ( audioService != null && audioService.hasTrack() )
                {
                    String trackTitle = audioService.getNowPlayingText();
                    // A title equal to the no_track text is not shared. Example: title "Psalm 1"
                    // gives the listening_to string filled with "Psalm 1"; for a remote item, a
                    // space and its uri are then appended.
                    if ( trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals( getString( R.string.no_track ) ) )
                    {
                        listeningToText = getString( R.string.listening_to, trackTitle );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        // The space is added only when text already exists, so a remote track
                        // without a usable title shares just its uri.
                        listeningToText = ( listeningToText.length() > 0 )? listeningToText + " ": listeningToText;
                        listeningToText = listeningToText + currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    listeningToText = buildListeningText( playlist.getCurrentItem() );
                }
                if ( listeningToText.length() == 0 )
                {
                    // Reached only when nothing above produced text.
                    listeningToText = getString( R.string.listening_to, TrackLabels.getLabel( this, currentTrackIndex ) );
                }

                Intent sharingIntent = new Intent( Intent.ACTION_SEND );
                sharingIntent.setType( "text/plain" );
                sharingIntent.putExtra( Intent.EXTRA_TEXT, listeningToText );
                startActivity( sharingIntent );
                consumed = true;
            }
            break;
        }

        if ( consumed ) { return true; }

        return super.onOptionsItemSelected( item );
    }

    /**
     * @return true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False when either the service or the playlist is missing.
        boolean isPlayingThisChannel = false;
        if ( audioService != null && playlist != null )
        {
            Playlist s = audioService.getPlaylist();
            isPlayingThisChannel = playlist.isSameAs( s );
        }
        return isPlayingThisChannel;
    }

    /**
     * Each item's id is the track position so onContextItemSelected can find the track, and its
     * group selects the action. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int pos )
    {
        // group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
        if ( playlist != null && playlist.isValidIndex( pos ) )
        {
            AudioItem audioItem = playlist.getItem( pos );
            if ( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, pos, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                // Without an item there is no track info entry and the header is generic.
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // Ringtone is offered only on devices with a phone radio.
            if ( ringtoneOptionEnabled && isPhoneVoiceCapable() )
            {
                menu.add( 1, pos, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationOptionEnabled )
            {
                menu.add( 2, pos, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmOptionEnabled )
            {
                menu.add( 3, pos, 0, R.string.audio_context_menu_alarm_sound );
            }
            // Cache-related items come from the adapter helper, told whether this row is the
            // service's current track of this playlist.
            PlaylistAdapter.addCacheMenuItems( menu, pos, audioItem, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex( pos ) );
            if ( shareOptionEnabled )
            {
                menu.add( 4, pos, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Dispatches a context item by group, with its id as the track position. Each handled group
     * returns true; id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();
        if ( itemId == -1 )
        {
            return super.onContextItemSelected( item );
        }

        int groupId = item.getGroupId();
        if ( groupId == 6 )
        {
            // track info
            if ( playlist != null )
            {
                AudioItem audioItem = playlist.getItem( itemId );
                if ( audioItem != null )
                {
                    audioItem.type.isLiveStream();
                    // The progress dialog's onPrepareDialog reads pendingTrackItem and starts the
                    // fetch.
                    pendingTrackItem = audioItem;
                    showDialog( 3 );
                }
            }
            return true;
        }

        switch ( groupId )
        {
            case 1:
                if ( ringtoneOptionEnabled )
                {
                    // From API 23 the system write-settings permission comes first; once held, the
                    // storage permission is checked, and then the sound is set.
                    // requestWriteSettingsPermission resumes this chain through onActivityResult.
                    if ( canWriteSettings() )
                    {
                        requestWriteStoragePermission( 1, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 1, itemId );
                    }
                }
                break;
            case 2:
                if ( notificationOptionEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestWriteStoragePermission( 2, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 2, itemId );
                    }
                }
                break;
            case 3:
                if ( alarmOptionEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestWriteStoragePermission( 3, itemId );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 3, itemId );
                    }
                }
                break;
            case 4:
                if ( shareOptionEnabled )
                {
                    // Share for a specific row; a missing playlist or item shows an error and
                    // sends nothing.
                    Intent sharingIntent = null;
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemId );
                        if ( audioItem != null )
                        {
                            String listeningToText = buildListeningText( audioItem );
                            if ( listeningToText.length() == 0 )
                            {
                                listeningToText = getString( R.string.listening_to, TrackLabels.getLabel( this, currentTrackIndex ) );
                            }
                            sharingIntent = new Intent( Intent.ACTION_SEND );
                            sharingIntent.setType( "text/plain" );
                            sharingIntent.putExtra( Intent.EXTRA_TEXT, listeningToText );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                    if ( sharingIntent != null )
                    {
                        startActivity( sharingIntent );
                    }
                }
                break;
            case 11:
                // download and play when done
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // Two request codes from RequestCodes.next keep the play and load pending
                        // intents distinct, so creating one does not replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Play intent fired when the download finishes: it names the track, player
                        // type, playlist id, manager prefix and title, and carries a pending
                        // intent that loads this screen's playlist file.
                        Intent playIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class );
                        playIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId );
                        playIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );
                        if ( currentPlaylist != null )
                        {
                            playIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id );
                        }
                        playIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio34174_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty() )
                        {
                            playIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TITLE", title );
                        }
                        Intent loadIntent = Audio34174_PlaylistManager.createLoadIntent( this, "Audio34174_playlist.json" );
                        playIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE ) );
                        // Immutable, so whoever fires it cannot change the intent or its extras.
                        PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE );
                        if ( autoplayIntent != null )
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent, which also starts the service.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.startDownload( audioItem.uri, false, true, autoplayIntent );
                            }
                            else
                            {
                                Intent downloadIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri );
                                downloadIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true );
                                downloadIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent );
                                startService( downloadIntent );
                            }
                            logAudioEvent();
                            getString( R.string.Audio34174_activity_title );
                            Analytics.trackEvent( "Audio", "Play", "Audio34174" );
                        }
                        else
                        {
                            // Shown when no pending intent could be obtained.
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            // Download only, with the same false flag the autoplay case passes.
                            audioCacheService.download( audioItem.uri, false );
                        }
                        else
                        {
                            Intent downloadIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri );
                            downloadIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if ( playlist != null && audioCacheService != null )
                {
                    // Needs a bound cache service; there is no intent fallback for canceling.
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            case 14:
            case 15:
            {
                // Both groups play the track the same way as a row tap.
                playTrack( itemId );
                logAudioEvent();
                getString( R.string.Audio34174_activity_title );
                Analytics.trackEvent( "Audio", "Play", "Audio34174" );
            }
            break;
            case 16:
                // pause
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                {
                    // Pause and stop act only when the service plays this playlist and this row is
                    // its current track.
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
                break;
            case 17:
                // stop
                if ( audioService != null && playlist != null
                        && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            case 18:
                // restart from the beginning
                if ( audioService != null && playlist != null )
                {
                    // For the current track the service seeks to 0 and the stored progress is
                    // reset; for another track only the cache service's stored progress is reset.
                    // The list redraws only when something was reset.
                    boolean positionReset = false;
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
                        }
                        positionReset = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress( playlist.getUri( itemId ), 0 );
                        positionReset = true;
                    }
                    if ( positionReset )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete downloaded file
                if ( playlist != null )
                {
                    // Deletes the downloaded file, directly through the bound cache service or
                    // with a DELETE intent.
                    AudioItem audioItem = playlist.getItem( itemId );
                    if ( audioItem != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteCachedFile( audioItem.uri );
                        }
                        else
                        {
                            Intent deleteIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri );
                            startService( deleteIntent );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }


    /**
     * Records the pending request, then asks for storage write permission if needed, with a
     * rationale dialog when the system advises one. When already granted, the sound type for the
     * request code is set at once and the pending request cleared.
     */
    private void requestWriteStoragePermission( int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                String permissionRationale = getString( R.string.file_save_permission_request );
                showPermissionDialog( permissionRationale, new DialogInterface.OnClickListener() {
                               @Override
                               public final void onClick( DialogInterface dialog, int which )
                               {
                                   switch ( which )
                                   {
                                       case DialogInterface.BUTTON_POSITIVE:
                                           // Uses the stored pending code; the answer comes back
                                           // to onRequestPermissionsResult with it.
                                           ActivityCompat.requestPermissions( Audio34174.this,
                                                   new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                   pendingRequestCode );
                                           break;
                                       case DialogInterface.BUTTON_NEGATIVE:
                                           // Declining or any other button clears the pending
                                           // request.
                                           pendingRequestCode = -1;
                                           pendingRequestIndex = -1;
                                           break;
                                       default:
                                           pendingRequestCode = -1;
                                           pendingRequestIndex = -1;
                                           break;
                                   }
                               }
                           },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                // Dismissing the dialog without a button also clears it.
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        } );
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions( this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode );
            // The answer arrives in onRequestPermissionsResult with requestCode.
            return;
        }

        // The permission has already been granted
        switch ( requestCode )
        {
            // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm.
            case 1:
                setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setRingtoneFromItem( trackIndex, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog( String message, final DialogInterface.OnClickListener onClickListener,
                                       final DialogInterface.OnCancelListener onCancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, onClickListener )
                .setNegativeButton( android.R.string.cancel, onClickListener )
                .setOnCancelListener( onCancelListener )
                .create().show();
    }

    /**
     * Finishes a storage permission request for codes 1 to 3 using the stored track index; a
     * denial or an empty result does nothing further. Other codes go to the base class. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem( pendingRequestIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem( pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem( pendingRequestIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }


    /**
     * Stores the pending request and explains why the app needs to change system settings. On OK
     * the system screen for this package opens with request code 50, and onActivityResult
     * continues from there.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackIndex )
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = trackIndex;

        String permissionRationale = getString( R.string.write_settings_permission_request );
        showPermissionDialog( permissionRationale, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick( DialogInterface dialog, int which )
                       {
                           switch ( which )
                           {
                               case DialogInterface.BUTTON_POSITIVE:
                               {
                                   // request the write setting permission:
                                   Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                   intent.setData( Uri.parse( "package:com.dalvitix.dev3.englishaudiobible" ) );
                                   startActivityForResult( intent, 50 );
                                   break;
                               }
                               case DialogInterface.BUTTON_NEGATIVE:
                                   pendingRequestCode = -1;
                                   pendingRequestIndex = -1;
                                   break;
                               default:
                                   pendingRequestCode = -1;
                                   pendingRequestIndex = -1;
                                   break;
                           }
                       }
                   },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                } );
    }

    /**
     * Before API 23 writing settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) ? Settings.System.canWrite( this ) : true;
    }


    /**
     * Called by the fetch callbacks, which may run off the main thread, so the dialog work is
     * posted to the handler. Clearing the pending fields first means a later cancel or save finds
     * no fetch in flight.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastMetadata result )
    {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if ( handler != null )
        {
            handler.post( new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates and prepares it afresh.
                    removeDialog( 3 );

                    fillTrackInfo( item, result );
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog( 2 );

                    // Only the analytics label depends on this check.
                    if ( isNewBadHtml( item.uri ) )
                    {
                        Analytics.trackEvent( "Audio", "Show Track Info", "Valid 7.html" );
                        return;
                    }
                    Analytics.trackEvent( "Audio", "Show Track Info", "Invalid 7.html" );
                }
            } );
        }
    }

    /**
     * Fills the trackInfo fields from the item and any metadata result. Artist, album and year are
     * always blanked, so those dialog sections stay hidden.
     */
    private void fillTrackInfo( AudioItem item, ShoutcastMetadata result )
    {
        // result is compared by reference with ShoutcastMetadata.empty().
        if ( result != null && result != ShoutcastMetadata.empty() )
        {
            String crLf = System.getProperty( "line.separator" );
            // Example: item title "Psalm 23" and song title "Reading" give "Psalm 23", two line
            // separators, then "Reading"; an empty song title leaves just the item title.
            if ( result.getSongTitle().length() > 0 )
            {
                trackInfoTitle = item.title + crLf + crLf + result.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline by a nonzero status, then current and unique
            // listeners, peak, maximum and bitrate, each from its own format string.
            trackInfoShoutcast = getString( ( result.status != 0 )?
                            R.string.metadata_status_online:
                            R.string.metadata_status_offline ) + crLf +
                    getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + crLf +
                    getString( R.string.metadata_peak_listeners, result.peakListeners ) + crLf +
                    getString( R.string.metadata_max_listeners, result.maxListeners ) + crLf +
                    getString( R.string.metadata_bitrate, result.bitrate );
        }
        else
        {
            // Without metadata the stream section is emptied and so hidden.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // these fields will show/hide based on whether they are empty strings
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml( String uri )
    {
        return uri != null && !uri.equals( lastBadHtml );
    }

    /**
     * Creates the two managed dialogs: 2 is the track info dialog, 3 an indeterminate progress
     * dialog shown while info is fetched. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        // 2: track info dialog, 3: progress while fetching track info
        Dialog dialog;
        switch ( id )
        {
            case 2:

                // Inflated without a parent because the alert dialog hosts it; keeping it in a
                // field lets onPrepareDialog fill it each time the dialog shows.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public final void onClick( DialogInterface dialog, int which )
                               {
                                   // Closing either way clears the flag, so a recreation does not
                                   // refill the dialog.
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;

                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        // Canceling stops the fetch and removes the dialog; with no fetch running
                        // nothing else happens and the dialog just closes.
                        if ( pendingInfoTask != null )
                        {
                            pendingInfoTask.cancel( true );
                            pendingInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog( 3 );
                        }
                    }
                } );

                break;
            }

            default:
                dialog = super.onCreateDialog( id );
                break;
        }

        return dialog;
    }

    /**
     * Fills a managed dialog each time it is shown: for 2 it copies the trackInfo strings into the
     * view, for 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case 2:
                // Filled only while showingTrackInfo is true and the view exists.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    // title
                    TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( titleTextView != null )
                    {
                        // Null or empty titles show the no-title text.
                        if ( trackInfoTitle == null || trackInfoTitle.length() <= 0 )
                        {
                            titleTextView.setText( getString( R.string.track_has_no_title ) );
                        }
                        else
                        {
                            titleTextView.setText( trackInfoTitle );
                        }
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    // Heading, divider line and text of each section are shown together when the
                    // string has content, and hidden together otherwise.
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null ) { artistHeading.setVisibility( View.VISIBLE ); }
                        if ( artistLine != null ) { artistLine.setVisibility( View.VISIBLE ); }
                        if ( artistView != null )
                        {
                            artistView.setText( trackInfoArtist );
                            artistView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( artistHeading != null ) { artistHeading.setVisibility( View.GONE ); }
                        if ( artistLine != null ) { artistLine.setVisibility( View.GONE ); }
                        if ( artistView != null ) { artistView.setVisibility( View.GONE ); }
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    TextView albumView = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null ) { albumHeading.setVisibility( View.VISIBLE ); }
                        if ( albumLine != null ) { albumLine.setVisibility( View.VISIBLE ); }
                        if ( albumView != null )
                        {
                            albumView.setText( trackInfoAlbum );
                            albumView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( albumHeading != null ) { albumHeading.setVisibility( View.GONE ); }
                        if ( albumLine != null ) { albumLine.setVisibility( View.GONE ); }
                        if ( albumView != null ) { albumView.setVisibility( View.GONE ); }
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    TextView yearView = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null ) { yearHeading.setVisibility( View.VISIBLE ); }
                        if ( yearLine != null ) { yearLine.setVisibility( View.VISIBLE ); }
                        if ( yearView != null )
                        {
                            yearView.setText( trackInfoYear );
                            yearView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( yearHeading != null ) { yearHeading.setVisibility( View.GONE ); }
                        if ( yearLine != null ) { yearLine.setVisibility( View.GONE ); }
                        if ( yearView != null ) { yearView.setVisibility( View.GONE ); }
                    }

                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    TextView shoutcastView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null ) { shoutcastHeading.setVisibility( View.VISIBLE ); }
                        if ( shoutcastLine != null ) { shoutcastLine.setVisibility( View.VISIBLE ); }
                        if ( shoutcastView != null )
                        {
                            shoutcastView.setText( trackInfoShoutcast );
                            shoutcastView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null ) { shoutcastHeading.setVisibility( View.GONE ); }
                        if ( shoutcastLine != null ) { shoutcastLine.setVisibility( View.GONE ); }
                        if ( shoutcastView != null ) { shoutcastView.setVisibility( View.GONE ); }
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    TextView descriptionView = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null ) { descriptionHeading.setVisibility( View.VISIBLE ); }
                        if ( descriptionLine != null ) { descriptionLine.setVisibility( View.VISIBLE ); }
                        if ( descriptionView != null )
                        {
                            descriptionView.setText( trackInfoDescription );
                            descriptionView.setVisibility( View.VISIBLE );
                            // The scroll is restored only when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                // restore the saved scroll position once laid out
                                scrollView.post( new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        // Reads trackInfoScrollY when the post runs, after layout,
                                        // so the scroll view already has its full height.
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null ) { descriptionHeading.setVisibility( View.GONE ); }
                        if ( descriptionLine != null ) { descriptionLine.setVisibility( View.GONE ); }
                        if ( descriptionView != null ) { descriptionView.setVisibility( View.GONE ); }
                    }
                }
                break;

            case 3:
                // Copied to a local so the checks below see one value.
                final AudioItem item = pendingTrackItem;
                if ( item != null )
                {
                    // Live streams fetch stream metadata only when isNewBadHtml passes; otherwise
                    // the dialog opens at once with empty metadata.
                    if ( item.type.isLiveStream() )
                    {
                        if ( isNewBadHtml( item.uri ) )
                        {
                            pendingTrackItem = item;
                            TrackInfoLoader.ResultListener listener = new Audio34174TrackDownloadListener( this, item );
                            MetadataFetchTask task = new MetadataFetchTask( listener );
                            pendingInfoTask = task;
                            // Returns right after starting, leaving the progress dialog up until
                            // showTrackInfo or an error runnable replaces it.
                            task.execute( new String[]{ item.uri } );
                            return;
                        }
                        showTrackInfo( item, ShoutcastMetadata.empty() );
                        return;
                    }

                    pendingTrackItem = item;
                    MetadataCallback listener = new Audio34174TrackInfoCallback( this, item );
                    // Files packed with the app are read through an asset descriptor; any other
                    // item goes to the remote info fetch.
                    if ( item.isAsset() )
                    {
                        AssetInfoTask task = new AssetInfoTask( listener );
                        pendingInfoTask = task;
                        try
                        {
                            String path = item.uri;
                            String subdirectory = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "track1.mp3" open
                            // "audio/track1.mp3"; a null or empty folder leaves the uri as is.
                            if ( subdirectory != null && !"".equals( subdirectory ) )
                            {
                                path = subdirectory + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd( path );
                            task.execute( new AssetFileDescriptor[]{ afd } );
                            return;
                        }
                        catch ( IOException e )
                        {
                            // A failure to open the asset clears the pending fetch and posts the
                            // error runnable to the main thread.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Audio34174TrackInfoErrorTask( this, item ) );
                            }
                            return;
                        }
                    }

                    RemoteInfoTask task = new RemoteInfoTask( listener );
                    pendingInfoTask = task;
                    task.execute( new String[]{ item.uri } );
                    return;
                }

                // Reached when no item is pending; the failure runnable is posted and an analytics
                // event records the case.
                if ( handler != null )
                {
                    handler.post( new Audio34174TrackInfoFailedTask( this ) );
                }

                Analytics.trackEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
                break;
        }
    }

    /**
     * Continues a pending sound request when returning from the write-settings screen.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // 50: returning from the write settings screen
        if ( requestCode == 50 )
        {
            if ( canWriteSettings() )
            {
                // Permission now granted: the storage step follows with the stored request. Still
                // denied: the request is dropped.
                if ( pendingRequestCode != -1 && pendingRequestIndex != -1 )
                {
                    requestWriteStoragePermission( pendingRequestCode, pendingRequestIndex );
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        // Every result, including this one, also reaches the base class.
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * True unless the telephony service reports no phone type; a device without that service
     * counts as voice capable.
     */
    private boolean isPhoneVoiceCapable()
    {
        boolean voiceCapable = true;

        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        if ( tm != null )
        {
            int type = tm.getPhoneType();
            if ( type == TelephonyManager.PHONE_TYPE_NONE )
            {
                voiceCapable = false;
            }
        }

        return voiceCapable;
    }

    /**
     * Validates a sound request and hands it to SetRingtoneService; each rejected case shows a
     * toast. External storage must be mounted first.
     */
    private void setRingtoneFromItem( int index, int ringtoneType )
    {
        // If no sdcard or using USB mass storage, ignore request
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) )
        {
            if ( playlist == null )
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                return;
            }

            AudioItem item = null;
            if ( playlist.isValidIndex( index ) )
            {
                item = playlist.getItem( index );
            }
            if ( item == null )
            {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }

            // Live streams cannot be set as a sound.
            if ( item.type.isLiveStream() )
            {
                String ringtoneName = getRingtoneTypeName( ringtoneType );
                String message = getString( R.string.unable_to_set_live_stream, ringtoneName );
                Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                return;
            }

            // A ringtone on a device without a phone radio is refused; notification and alarm
            // sounds are still allowed.
            if ( !isPhoneVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
            {
                Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                return;
            }

            // the service does the slow work of saving and setting the ringtone
            Intent ringtoneServiceIntent = new Intent( this, SetRingtoneService.class );

            // The item, the playlist folder and the sound type go to the service; its outcome
            // comes back as a RINGTONE_SET or ERROR broadcast.
            ringtoneServiceIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item );
            ringtoneServiceIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
            ringtoneServiceIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

            startService( ringtoneServiceIntent );
        }
        else
        {
            String ringtoneName = getRingtoneTypeName( ringtoneType );
            String ringtoneNoExternal = getString( R.string.unable_to_set_no_external_storage, ringtoneName );
            Toast.makeText( this, ringtoneNoExternal, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Display name for a RingtoneManager type; only the three types requested here are accepted,
     * any other throws.
     */
    private String getRingtoneTypeName( int ringtoneType )
    {
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );
            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
    }

    /**
     * Builds share text for an item. Example: title "John 3", album "Gospels", no artist and year
     * "2010" give "John 3 (Gospels, 2010)"; a remote item then gets a space and its uri. Without a
     * title the uri alone is used, or an empty string.
     */
    private String buildListeningText( AudioItem item )
    {
        String text = "";
        if ( item != null )
        {
            String title = item.title;
            if ( title == null || title.length() <= 0 )
            {
                // no title, so use the uri
                if ( item.uri != null && item.uri.length() > 0 )
                {
                    text = item.uri;
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );

                // Parentheses appear only when at least one detail exists, and details join with
                // commas in album, artist, year order.
                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";
                    if ( hasAlbum )
                    {
                        title += album;
                        if ( hasArtist )
                        {
                            title += ", " + artist;
                        }
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasArtist )
                    {
                        title += artist;
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        title += year;
                    }
                    title += ")";
                }

                if ( item.isRemote() )
                {
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
        }

        // Always wrapped in the listening_to format, even when the text is empty.
        return getString( R.string.listening_to, text );
    }


    /**
     * Handles the control bar buttons; a null view is ignored.
     */
    @Override
    public void onClick( View v )
    {
        if ( v == null )
        {
            return;
        }

        int id = v.getId();
        if ( R.id.play == id )
        {
            if ( audioService != null )
            {
                // The activity playlist is handed over before playing, so play always targets this
                // screen's playlist at its current index, or 0 when there is no playlist.
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;

                Intent intent = new Intent( audioService.getPlayAction(), null, Audio34174.this, audioService.getClass() );
                intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", ( playlist != null )? playlist.getCurrentIndex(): 0 );
                intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );
                startService( intent );

                logAudioEvent();
                getString( R.string.Audio34174_activity_title );
                Analytics.trackEvent( "Audio", "Play", "Audio34174" );
            }
        }
        else if ( R.id.pause == id )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
        }
        else if ( R.id.stop == id )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
        }

        else if ( R.id.prev == id )
        {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the activity playlist's current index moves and the list redraws,
            // without starting playback.
            if ( isPlayingThisPlaylist() )
            {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }
        else if ( R.id.next == id )
        {
            if ( isPlayingThisPlaylist() )
            {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            }
            else
            {
                if ( playlist != null )
                {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        }

        else if ( id == R.id.indicator_shuffle )
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode playlistMode = loadPlaylistMode();
            if ( playlistMode == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch ( repeatMode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator, or records the request while
     * the menu item is absent.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );

            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }


    /**
     * Collapses the refresh item if it exists and drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        startProgressWhenReady = false;
    }


    /**
     * On connect it resyncs the controls, then reconciles playlists: the service's non-empty
     * playlist replaces the activity's when they are the same, an empty or missing one receives
     * the activity's, and a different one is left alone. Pending autoplay runs last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // Takes the service object from the binder's serviceRef.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            serviceBound = true;

            // resynchronize with the service, broadcasts may have been missed
            refreshPlayerControls();

            // A service already paused on this playlist makes the current time blink at once.
            if ( audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }

            if ( playlist != null && audioService != null )
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ( audioServicePlaylist != null && audioServicePlaylist.size() != 0 )
                {
                    // the service already has this playlist: use its instance
                    if ( playlist.isSameAs( audioServicePlaylist ) )
                    {
                        // Adopting the service's instance means the list and the service share one
                        // current index.
                        playlist = audioServicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist( audioServicePlaylist );
                        }
                    }
                }
                else
                {
                    // An empty or missing service playlist gets the activity's playlist.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }

                // Same rule as refreshPlaylistAdapter: a requested track plays only when the
                // service is stopped or paused on another playlist.
                if ( autoPlayTrack >= 0 )
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if ( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // Mode indicators are synced with the stored modes.
            updateModeButtons();
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: selects the shared cache file, merges this screen's cache file
     * into it, then starts the cache scan. A disconnect clears the flags but keeps the
     * audioCacheService reference.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache( "audio_cache.dat" );
            audioCacheService.loadForMerge( "Audio34174_cache.dat" );
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheServiceBound = false;
            cacheUpdater = null;
        }
    };

    // blinks the current time while paused
    private BlinkTimer blinkHelper = new BlinkTimer( new Runnable() {
        // Each tick flips the current time between visible and invisible; nothing happens until
        // the time view has been looked up.
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkState )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkState = !blinkState;
            }
        }
    } );

    /**
     * Updates the controls from playback service broadcasts; every broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() )
            {
                return;
            }

            if ( "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateString = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.STATE" );
                intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );

                // The state extra holds the name of a PlaybackState constant.
                switch ( AudioService.PlaybackState.valueOf( stateString ) )
                {
                    // Preparing: shows the new title and the pause button, resets the position and
                    // stops any blink.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );
                        hideTimeViews();

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    case Stopped:
                        // Stopped: the seek bar is looked up again since onStop may have cleared
                        // it; the title is cleared unless it already reads no_track.
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );

                        updatePlayPauseButtons( false );
                        hideTimeViews();

                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        // Playing: a full refresh sets duration and title and starts the
                        // one-second progress updates.
                        refreshPlayerControls();

                        updatePlayPauseButtons( true );
                        hideTimeViews();
                        break;
                    case Paused:
                        // Paused: the play button returns and the current time starts blinking.
                        updatePlayPauseButtons( false );
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows redraw after any state change so each shows its play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Position updates are dropped while the seek bar is not known.
                if ( seekBar != null )
                {
                    int time = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( time );
                    setCurrentTime( TimeFormatter.format( time ) );
                }
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String trackTitle = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT" );
                // An empty title becomes no_track. A real title is replaced by an empty one when
                // the service is stopped and the current text is not already no_track.
                if ( trackTitle == null || trackTitle.length() == 0 )
                {
                    trackTitle = getString( R.string.no_track );
                }
                else
                {
                    // clear title if player is stopped and current status text isn't 'no track'
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        trackTitle = "";
                    }
                }
                setTrackTitle( trackTitle );
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals( action ) )
            {
                String errorMessage = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                {
                    // Errors are shown in the title line; an error without a message is ignored.
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals( action );
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Checked against the old playlist before it is replaced; a service with no
                // playlist counts as playing it, so it receives the loaded one.
                boolean playingThisPlaylist = audioService != null && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio34174_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    // The loaded playlist takes the stored modes; the service is synced first,
                    // then the list, indicators and file are updated.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistAdapter();

                    updateModeButtons();

                    // The loaded playlist is written back to the file.
                    savePlaylistToFile();

                    if ( playingThisPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();

                    if ( audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startBlinking();
                    }
                }
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // When the manager reports it could not load, the playlist is rebuilt from the
                // resource arrays by expanding.
                expandPlaylist();
            }
            else if ( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same handling as a load minus the save, since the manager saves after expanding;
                // the spinner is hidden afterwards either way.
                boolean playingThisPlaylist = audioService != null && ( ( audioService.getPlaylist() == null ) || audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

                Playlist loadedPlaylist = Audio34174_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshPlaylistAdapter();

                    updateModeButtons();

                    if ( playingThisPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            }

            else if ( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }

            else if ( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String errorStatus = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS" );
                if ( errorStatus != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( errorStatus );
                    // Save and load errors leave the screen as it is; only an expand error needs
                    // the spinner hidden.
                    switch ( status )
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // hide status bar 'refresh' progress spinner
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the current track's position when the service plays an equivalent playlist, then hands the playlist to the service.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Does nothing without a service or a new playlist. A service playlist that does not match
        // but isSameAs the new one passes its current track over: by the service's index, or, when
        // that index is -1 or holds another item, by finding the playing item by equality and then
        // by uri. Example: the playing item sat at 5 and is at 7 in the new list, so 7 becomes
        // current. A different playlist returns with no handover.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if ( audioServicePlaylist != null )
            {
                Playlist.prepare();
                // Callers have already assigned newPlaylist to playlist, so this compares the
                // service's playlist with the new one.
                if ( !audioServicePlaylist.matches( playlist ) )
                {
                    if ( !audioServicePlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if ( currentTrackIndex == -1 || !AudioItem.areSame( audioServicePlaylist.getItem( currentTrackIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if ( currentTrack != null )
                        {
                            currentTrackIndex = newPlaylist.indexOf( currentTrack );
                            if ( currentTrackIndex == -1 )
                            {
                                currentTrackIndex = newPlaylist.indexOfUri( currentTrack.uri );
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( currentTrackIndex ) )
                    {
                        newPlaylist.setCurrentIndex( currentTrackIndex );
                    }
                }
                // The new playlist takes the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // Handed to the service with start position 0.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * Both indicators follow the stored modes, not the playlist fields.
     */
    private void updateModeButtons()
    {
        updateShuffleButton( loadPlaylistMode() );
        updateRepeatButton( loadRepeatMode() );
    }

    /**
     * SEQUENTIAL and unknown modes restore the shuffle icon with the inactive tint; SHUFFLE keeps
     * the icon and uses the active tint.
     */
    private void updateShuffleButton( Playlist.ShuffleMode mode )
    {
        ImageButton view = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( view != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case SHUFFLE:
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat icon with the inactive tint; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the repeat icon, both ending with the active tint.
     */
    private void updateRepeatButton( Playlist.RepeatMode mode )
    {
        ImageView view = (ImageView) findViewById( R.id.indicator_repeat );
        if ( view != null )
        {
            switch ( mode )
            {
                case OFF:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ONE_TRACK:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    view.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                default:
                    view.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    view.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }


    /**
     * Time labels and the title view are looked up on first use and cached.
     */
    private void setTotalTime( String time )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }

        if ( totalTimeView != null )
        {
            totalTimeView.setText( time );
        }
    }

    private void setCurrentTime( String time )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if ( currentTimeView != null )
        {
            currentTimeView.setText( time );
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into the saved
     * state.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;

        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    // stops blinking and leaves the current time visible
    private void hideTimeViews()
    {
        if ( blinkHelper != null && currentTimeView != null )
        {
            blinkHelper.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private void startBlinking()
    {
        if ( blinkHelper != null )
        {
            blinkHelper.start();
        }
    }

    /**
     * Called from the cache scan's background thread as well.
     */
    private boolean isCachedFileAvailable( String key )
    {
        // False without a cache service or with an empty key. The cache service maps the key to
        // its file before the file is checked.
        return audioCacheService != null && key != null && key.length() > 0 && new File( audioCacheService.getPath( key ) ).exists();
    }


    /**
     * Moves the seek bar and time label once a second while playing. It reschedules itself on the
     * seek bar only while the service plays, so a pause ends the cycle and refreshPlayerControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if ( audioService != null && seekBar != null )
            {
                int time = audioService.getCurrentPosition();
                // -1 means no position; the label shows 0:00.
                if ( time != -1 )
                {
                    seekBar.setProgress( time );
                    setCurrentTime( TimeFormatter.format( time ) );
                }
                else
                {
                    seekBar.setProgress( time );
                    setCurrentTime( "0:00" );
                }
                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed( this, 1000L );
                }
            }
        }
    };

    /**
     * Resyncs the control bar with the service. Without a service playing this playlist it resets
     * to a disabled no-track state; otherwise it sets range, position, times and title, starts
     * progress updates and attaches the seek listener.
     */
    private void refreshPlayerControls()
    {
        // player controls
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        // With no seek bar in the layout nothing is updated, not even the buttons.
        if ( seekBar != null )
        {
            if ( audioService == null || !isPlayingThisPlaylist() )
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );

                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );

                setTrackTitle( getString( R.string.no_track ) );
                hideTimeViews();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    // Max is the track duration; progress values below come from
                    // getCurrentPosition.
                    seekBar.setMax( audioService.getDuration() );

                    // A known title view with known text is replaced only when it reads no_track,
                    // so an error shown there is kept; with either missing, the service title is
                    // set.
                    if ( trackTitleView != null && statusText != null )
                    {
                        // only replace the 'no track' title
                        if ( statusText.equals( getString( R.string.no_track ) ) )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                    }
                    else
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    int progress = audioService.getCurrentPosition();
                    // -1 means unknown; the bar and label show 0:00 instead.
                    if ( progress != -1 )
                    {
                        seekBar.setProgress( progress );
                        setCurrentTime( TimeFormatter.format( progress ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }

                    int totalTime = audioService.getDuration();
                    if ( totalTime != -1 )
                    {
                        setTotalTime( TimeFormatter.format( totalTime ) );
                    }
                    else
                    {
                        setTotalTime( "0:00" );
                    }

                    // Starts the one-second updates only while playing.
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // label follows the drag in either case.
                        if ( fromUser && audioService != null )
                        {
                            if ( isPlayingThisPlaylist() )
                            {
                                audioService.seekTo( progress );
                            }

                            setCurrentTime( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and pause only when playing is true and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        playing = playing && isPlayingThisPlaylist();

        // player controls
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( playing )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playing )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }


    /**
     * Asks the manager to load the playlist file, passing maxAgeMillis; the answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge( long maxAgeMillis )
    {
        Intent boundIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.action.LOAD", null, this, Audio34174_PlaylistManager.class );
        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34174_playlist.json" );

        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( boundIntent );
    }

    /**
     * Publishes the current playlist in the manager's static slot, then asks the manager to save
     * it to the file; the slot is set before the intent is sent so the manager finds it.
     */
    private void savePlaylistToFile()
    {
        Intent boundIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.Audio34174.PlaylistManager.action.SAVE", null, this, Audio34174_PlaylistManager.class );
        boundIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio34174_playlist.json" );

        Audio34174_PlaylistManager.setCurrentPlaylist( playlist );

        startService( boundIntent );
    }


    // Brings the cache state of every track in line with the files on storage and the player state.
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask()
    {
        // Called from refreshPlaylistAdapter and from the cache connection; whichever runs while
        // the cache service is bound starts the scan.
        if ( audioCacheService != null )
        {
            if ( playlistCacheTask != null )
            {
                playlistCacheTask.cancel( true );
            }
            // The scan reads the activity through this field, which must be set before execute.
            playlistCacheTask = new CacheStatusTask();
            playlistCacheTask.activity = this;
            playlistCacheTask.execute();
        }
    }

    /**
     * Background scan that reconciles each track's cache entry with the file on storage and, when
     * the playback service is known, with what it is playing. It returns whether any entry
     * changed, and onPostExecute then redraws the list on the main thread.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio34174 activity;

        @Override
        protected final void onPostExecute( Object o )
        {
            Boolean changed = (Boolean) o;
            // A cancelled scan or an unchanged cache leaves the list alone.
            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground( Object[] params )
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ( currentPlaylist != null && activity.audioCacheService != null )
            {
                // Cache and auto-download settings are read once per scan.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null )
                {
                    // Computed once per scan; each loop below also stops early once the scan is
                    // cancelled.
                    boolean samePlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for ( int index = 0; index < count && !isCancelled(); index++ )
                    {
                        AudioItem item = activity.playlist.getItem( index );
                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs( currentItem );
                            if ( activity.audioCacheService.hasEntry( uri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                // An entry marked cached whose file is gone, or with caching
                                // disabled, is unmarked.
                                if ( cacheItem.cached )
                                {
                                    if ( !( storageAvailable && activity.isCachedFileAvailable( uri ) ) )
                                    {
                                        activity.audioCacheService.setInCache( uri, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // A finished download not yet marked is marked cached if its
                                    // file exists, otherwise reset to NONE; either way the entry
                                    // changed.
                                    if ( storageAvailable && activity.isCachedFileAvailable( uri ) )
                                    {
                                        activity.audioCacheService.setInCache( uri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // except live streams and items that cannot be downloaded; this
                                // does not count as a change.
                                if ( networkAvailable && status == CacheItem.CacheState.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.download( item.uri, false );
                                    }
                                }
                                else if ( ( status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING ) && ( !samePlaylist || !isCurrent ) )
                                {
                                    // An entry marked playing or streaming that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    activity.audioCacheService.setState( uri, CacheItem.CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, unchanged when stopped.
                            // Example: track 2 now playing from a file gets PLAYING, while a
                            // leftover PLAYING on track 1 became STOPPED above, so the list
                            // redraws.
                            if ( samePlaylist && isCurrent )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.PLAYING );
                                    }
                                }
                                else
                                {
                                    if ( !activity.audioService.isPaused() )
                                    {
                                        // A stopped service leaves the entry as it is and does not
                                        // count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setState( uri, CacheItem.CacheState.PAUSED );
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only cached flags and DOWNLOADED entries are
                    // reconciled; no downloads start and playback states are untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for ( int index = 0; index < count && !isCancelled(); index++ )
                    {
                        AudioItem item = activity.playlist.getItem( index );
                        if ( item != null )
                        {
                            String uri = item.uri;
                            if ( activity.audioCacheService.hasEntry( uri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if ( cacheItem.cached )
                                {
                                    if ( storageAvailable && activity.isCachedFileAvailable( uri ) )
                                    {
                                        // Entry and file agree, so nothing changes.
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache( uri, false );
                                }
                                else
                                {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                    {
                                        // Only cached entries and finished downloads need checking
                                        // here.
                                        continue;
                                    }
                                    if ( storageAvailable && activity.isCachedFileAvailable( uri ) )
                                    {
                                        activity.audioCacheService.setInCache( uri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask hands an Object to onPostExecute.
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
