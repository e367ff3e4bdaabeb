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
 * Acts as its own click listener for the control bar and as the row-tap and row-menu listener:
 * refreshTrackList passes this activity three times to the PlaylistAdapter constructor, so row
 * events come back to onTrackClicked and onCreateTrackContextMenu.
 */
public class Audio114185 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
                   ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    private static boolean sDefaultFlag = true;

    /**
     * Static, so one helper object is shared by every instance of this activity; isHelperEnabled
     * asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * Set only by applyColors when it is given a color other than -1, and used there to paint the
     * music controls the same color as the toolbar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved and restored with the instance state and compared
     * with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Like audioReceiver above, a non-null value means registered: onStart creates and registers
     * each receiver only while its field is null, and onStop unregisters it and sets the field
     * back to null, which keeps a receiver from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this process; all three receivers are registered on this
     * manager, so broadcasts sent through the plain context would not reach them.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114185_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Created in onCreate before any playlist exists; refreshTrackList returns early while it is
     * null, and several handlers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated anew each time onCreateDialog builds dialog 2 and read by onPrepareDialog and
     * onSaveInstanceState; it stays null until the first details dialog is created.
     */
    private View trackInfoView; // contains the layout for the track info dialog
    /**
     * Null until the options menu is created, and also when the refresh item was removed;
     * startRefreshAnimation then only records refreshPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * True from showTrackInfo until the details dialog is closed with OK or cancelled; it is
     * saved, and on restore it makes onCreate pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Set when a refresh animation was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation, which clears it again.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between the resource playlist built in onCreate and the manager-driven load, expand
     * and save path used in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshTrackList and the player connection start track 0 once both the playlist
     * and the service are available; both clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none; it is reset to -1 after the first
     * attempt, so a later list refresh does not start it again.
     */
    private int autoPlayTrack = -1;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * Together with ringtoneAllowed, these flags decide which entries onCreateTrackContextMenu
     * adds, and onContextItemSelected checks them again before acting, so an entry does nothing
     * while its flag is false.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar with a share icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Builds the controls and the list, restores saved state, then either builds the playlist at
     * once or asks the playlist manager for it, so the list may still be empty when this returns
     * and fills in when a broadcast arrives.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance( this );

        setActivityTitle( R.string.Audio114185_activity_title );

        // Inflate and setup the playback controls
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        // setInflatedId(NO_ID) leaves the inflated controls without an id of their own, so each
        // button below is found by its own id rather than through the container.
        if (stub != null) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( View.NO_ID );
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility( View.GONE );
            }
        }
        // playButton and pauseButton are kept in fields because updatePlayPauseButtons swaps their
        // visibility later; the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if (playButton != null) {
            playButton.setOnClickListener( this );
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }
        ImageButton button = (ImageButton)findViewById( R.id.prev );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton)findViewById( R.id.next );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton)findViewById( R.id.indicator_shuffle );
        if (button != null) {
            button.setOnClickListener( this );
        }
        button = (ImageButton)findViewById( R.id.indicator_repeat );
        if (button != null) {
            button.setOnClickListener( this );
        }

        // Setup the list view
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        // Tells RecyclerView that changes to the items do not change the list view's own size,
        // which saves a full layout pass on each update.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Restore the state
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the details dialog was showing or a details fetch
        // was pending; onCreate then passes 0 instead of the one-day limit to loadPlaylist.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
            // A saved pending item means a details fetch was under way; when the managed progress
            // dialog 3 comes back, onPrepareDialog reads pendingItem and starts the fetch again.
            pendingItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            // Going through setTrackTitle also looks up titleView and keeps statusText in step
            // with the shown text.
            if (statusText != null) {
                setTrackTitle( statusText );
            }
            refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            restoringTrackInfo = false;
        }

        // Handle intents
        Intent intent = getIntent();
        if (intent != null) {
            // Check for auto-play
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );

            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, its result arrives later as a
        // broadcast, so no new request is sent and only the flags are set up.
        if (!Audio114185_PlaylistManager.isLoadingOrExpanding( this )) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio114185_track_types, R.array.Audio114185_track_files
            );

            if (playlistExpandable)
            {
                // Load the saved playlist, accepting a copy up to one day old
                needRefreshAction = true;
                // The one-day limit is 24 × 60 × 60 × 1000 = 86400000 ms; when the details dialog
                // is showing or being restored, 0 is passed instead.
                loadPlaylist( (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L );
            } else {
                // A non-expandable playlist is built right here from the resource arrays with the
                // stored shuffle and repeat modes, so the list can be shown without waiting for a
                // broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio114185/playlist_254216_214224_114185";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio114185_track_files, R.array.Audio114185_track_titles,
                        R.array.Audio114185_track_descriptions, R.array.Audio114185_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The id is the class name, so the playlist built here and the one built in
                // expandPlaylist carry the same id.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList(); // this will auto-play if intent extra given
            }
        } else { // service is loading or expanding the playlist, wait for results
            // Only on a fresh start; after a rotation these flags were already read from the saved
            // state above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio114185_track_types, R.array.Audio114185_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expanding, unlike loading, shows the refresh animation; if the menu does not exist
            // yet, startRefreshAnimation records refreshPending so onCreateOptionsMenu starts it
            // later.
            if (Audio114185_PlaylistManager.isExpanding( this )) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the media stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        // Init ads
        AdManager.loadAd( this,
                (LinearLayout)findViewById( R.id.contentAdLayout ));

        // The rotation is read once here; a null default display leaves displayRotation at -1.
        Display display = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar text color is given, so applyThemeColors looks the color up from the
        // toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * These starting values are kept only when no toolbar text color is passed and the toolbar
     * theme attribute resolves to 0.
     */
    private int primaryColor = -536870913; // theme primary color for controls
    private int secondaryColor = -536870913; // theme secondary color for controls
    /**
     * The primary color goes to play, pause, previous, next, the title and both time labels; the
     * secondary color goes to shuffle and repeat, which updateShuffleIcon and updateRepeatIcon
     * switch to the primary color while their mode is on.
     */
    private void applyThemeColors(int toolbarTextColor) {
        // Get the primary and secondary colors
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ));
            }
        } else {
            primaryColor = toolbarTextColor;
        }

        // Without a toolbar theme the secondary color simply equals the primary one; with one, it
        // is derived from the primary color through ThemeUtils.getInactiveColor.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext( this, themeResId ),
                    primaryColor
            );
        }

        // Apply the primary color
        ImageView imageView = (ImageView)findViewById( R.id.play );
        if (imageView != null) {
            imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView)findViewById( R.id.pause );
        if (imageView != null) {
            imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        TextView textView = (TextView)findViewById( R.id.track_title );
        if (textView != null) {
            textView.setTextColor( primaryColor );
        }
        textView = (TextView)findViewById( R.id.time_current );
        if (textView != null) {
            textView.setTextColor( primaryColor );
        }
        imageView = (ImageView)findViewById( R.id.prev );
        if (imageView != null) {
            imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView)findViewById( R.id.next );
        if (imageView != null) {
            imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        }

        // Apply the secondary color
        imageView = (ImageView)findViewById( R.id.indicator_shuffle );
        if (imageView != null) {
            imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        imageView = (ImageView)findViewById( R.id.indicator_repeat );
        if (imageView != null) {
            imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        }
        textView = (TextView)findViewById( R.id.time_total );
        if (textView != null) {
            textView.setTextColor( primaryColor );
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

    /**
     * -1 for either argument means keep the current value: toolbarColor and the controls'
     * background are left alone, and the text color is looked up from the theme.
     */
    @Override
    protected final void applyColors( int toolbarColor, int toolbarTextColor ) {
        // Assign the toolbar color
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Make the music controls the same color
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls );
            if (musicControls != null) {
                musicControls.setBackgroundColor( this.toolbarColor );
            }
        }

        // Apply the toolbar text color
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Lower-casing "Audio" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when playerConnection connects and cleared in onDestroy; every use checks it for null
     * because binding completes asynchronously, after onStart has returned.
     */
    private AudioService audioService;
    /**
     * Binds the player and cache services and registers the three receivers; onStop undoes each
     * step, so additions here need a matching removal there.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        PlayerType newPlayerType = PodcastPreferences.getDefaultPlayMode( this );
        playerType = newPlayerType;

        // Bind to the player service
        if (!serviceBound && !serviceStarted) {
            // serviceStarted is set before binding, so a second onStart before onServiceConnected
            // arrives does not bind a second time.
            serviceStarted = true;
            Intent intent = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, BIND_AUTO_CREATE );
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Register audio service broadcast receiver for track changes, track errors, etc.
        if (audioReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles; an action left out here
            // never reaches its branch.
            IntentFilter intentFilter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver( audioReceiver, intentFilter );
            }
        }

        // Register receiver for ringtone results
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
            }
        }

        // Register receiver for playlist manager
        if (playlistReceiver == null) {
            // These five actions are the manager's replies to the LOAD, EXPAND and SAVE requests
            // sent by loadPlaylist, expandPlaylist and savePlaylist.
            IntentFilter intentFilter = new IntentFilter( "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver( playlistReceiver, intentFilter );
            }
        }

        // Brings the seek bar and buttons up to date at once; while the service is not connected
        // the controls show the idle state until onServiceConnected calls this again.
        refreshPlaybackUi();
    }

    /**
     * Runs only when the activity comes back from being stopped, not on its first start, so the
     * stored playlist status is checked each time the user returns.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Re-expand or reload the playlist depending on its status
            PlaylistStatus status = Audio114185_PlaylistManager.getStatus( this );
            // An EXPANDED status starts a fresh expand and a SAVED one a load with the one-day
            // limit; any other status leaves the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the scroll position and playback state each time the activity leaves the foreground,
     * so refreshTrackList can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember current state
        savePlayerState();

        // Indicate we're no longer retaining the instance
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadAd( this,
                (LinearLayout)findViewById( R.id.contentAdLayout ));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist to disk
        if (playlistExpandable && !Audio114185_PlaylistManager.isSavingOrExpanding( this )) {
            // Only an expandable playlist is written to disk; a resource playlist is rebuilt from
            // the arrays in onCreate.
            savePlaylist();
        }

        // Stop cache updates
        if (cacheTask != null) {
            // Cancelling with true interrupts the background scan, which checks isCancelled on
            // each item; AsyncTask then runs onCancelled instead of onPostExecute.
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceStarted = false;
        }
        // The cache service keeps running after this unbind because onStart also started it.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Dropping these views makes setTrackTitle and refreshPlaybackUi look them up again after
        // the next start; with seekBar null, progressRunnable stops rescheduling itself.
        titleView = null;
        seekBar = null;

        // Make sure the refresh action is stopped
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Abort the pending track info operation
        if (pendingTask != null) {
            // Cancelling stops the details fetch from running on after the activity has gone.
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        // Halts the blinking of the current time before the activity is destroyed.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Indicate that we are retaining the instance
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same name, so renaming one side
     * alone silently drops that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the track info state
        if (pendingItem != null) {
            outState.putParcelable( "GettingTrackInfo", pendingItem );
        }
        outState.putString( "LastBad7Html", lastBadUrl );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll position is written only while the details dialog is showing; otherwise no
        // key is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position for a metadata dialog (if it is showing)
            View view = trackInfoView.findViewById( R.id.scrollview );
            if (view != null) {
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

        // Handle refresh state
        outState.putBoolean( "StartProgressWhenActionReady", refreshPending );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        // Save the TextView contents
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private TrackInfoLoader trackInfoLoader;

    /**
     * Registers a playlist with the current modes and no tracks added with the manager, then sends
     * the resource array ids and the file name in an EXPAND request with saving turned on; the
     * result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist and save a copy to disk
        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio114185_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio114185/playlist_254216_214224_114185";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // setCurrentPlaylist runs before startService, so this playlist is in place when the
        // EXPAND intent is sent.
        Audio114185_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114185_track_files );
        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114185_track_titles );
        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114185_track_descriptions );
        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114185_track_types );
        // The same file name is used by loadPlaylist, savePlaylist, this method and the load
        // intent in the cache-and-play action, so all four work on one file.
        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114185_playlist.json" );
        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // Stopped again by PLAYLIST_EXPANDED, an ERROR_EXPANDING status and onStop.
        startRefreshAnimation();
    }

    private Playlist playlist;
    /**
     * Points the adapter at the current playlist, starts a cache scan, scrolls back to the saved
     * row and then handles one pending auto-play request.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null) {
            return;
        }

        // Associate the adapter with the view
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once, with this activity as its three listeners; later calls
            // only hand it the new playlist.
            recyclerView.setAdapter( new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio114185
            ) );
        } else { // update the playlist for the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist( playlist );
            }
        }

        startPlaylistCacheTask();
        // Restore list scroll position
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if (prefs != null) {
            // Reads the listIndex written by savePlayerState; 0 when none was saved.
            int listIndex = prefs.getInt( "listIndex", 0 );
            if (layoutManager != null) {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Auto-play the requested track ONLY if playlist is not already playing or is playing a different list
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // A track starts only when the player is stopped, or paused on a different
                // playlist; for example, with another playlist paused and autoPlayTrack 2, track 2
                // of this list starts, but a pause on this same list is left alone.
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent) ) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up even when nothing played, so it fires at most once per
                // intent.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent) ) {
                    playTrack( 0 );
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Track the event in analytics
        getEventName();
        getString( R.string.Audio114185_activity_title );
        Analytics.trackEvent( "Audio", "Play", "Audio114185" );
    }

    /**
     * Moves the playlist's current index first, then hands the whole playlist to the service and
     * sends its play action with the index, so the service plays from the list it has just
     * received.
     */
    private void playTrack(int position) {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter; with no adapter or no item at that position
        // only the current index changes and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null );
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Start position 0 and auto-resume off are set before each explicit play, so the track
            // starts at its beginning.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent audioIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass() );
            audioIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position );
            startService( audioIntent );
            titleView = null; // clear to force reset

            // If the service is not bound yet the same intent is used to bind, and
            // onServiceConnected refreshes the UI; when bound, the UI is refreshed here.
            if (!serviceBound) {
                serviceStarted = true;
                bindService( audioIntent, playerConnection, BIND_AUTO_CREATE );
            } else {
                // update UI
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preferences file, unlike getPreferences, so the shuffle and repeat modes stored here
     * are not tied to this activity class; the list position goes through getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE );
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the stored preference, in
     * that order; a null or empty message shows no toast, which the options menu relies on by
     * passing null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode( mode );
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon( mode );

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        // Let the user know the repeat mode has changed
        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }

    /**
     * The local playlist and the service's playlist get the mode separately; the service's list is
     * shuffled only when there is no local playlist or its order differs from the local one after
     * that was shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist recent = null;
        if (audioService != null) {
            recent = audioService.getPlaylist();
        }
        if (recent != null) {
            recent.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !recent.hasSameOrder(playlist) : true)) {
                recent.shuffle();
            }
        }
        updateShuffleIcon( mode );

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        // Let the user know the shuffle mode has changed
        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }

    /**
     * When preferences exist the stored name decides, defaulting to OFF, and a stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException; the playlist,
     * service and OFF fallbacks are used only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );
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
     * Same order of sources as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );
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
     * Stores the first fully visible row and, when a playlist exists, its playback state name and
     * current index; refreshTrackList reads listIndex back.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) { // failsafe if no items are fully showing
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt( "listIndex", listIndex );
                    if (playlist != null) {
                        editor.putString( "playerState", playlist.playbackState.name());
                        editor.putInt( "currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as an action with an icon, or removed altogether when
        // shareAsAction is false.
        if (shareAsAction) {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if (item != null) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only when needRefreshAction is set; a refresh asked for before
        // the menu existed is started now through refreshPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.createOptionsMenu( inflater, menu );
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat items follow the
     * stored modes, including changes made with the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem mi = menu.findItem( R.id.shuffle_mode );
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                mi = sm.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked( true );
                }
            }
        }

        mi = menu.findItem( R.id.repeat_mode );
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any other value keep this default and check the repeat-off item.
                int checkItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sm.findItem( checkItemId );
                if (mi != null) {
                    mi.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true only for items handled here; the others, and the shuffle items, are also passed
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item falls through to the
                // superclass unchanged.
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // handled stays false here, so after the mode is set the superclass also receives
                // the shuffle item.
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            case R.id.goto_current_track:
                // This item only shows a message; it does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position before expanding, so refreshTrackList can scroll back to it
            // when the rebuilt list arrives.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getEventName();
                getString( R.string.Audio114185_activity_title );
                Analytics.trackEvent( "Audio", "Refresh", "Audio114185" );
                Analytics.trackEvent( "Audio", "Refresh", null );
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;

            // Uses the service's now-playing text and, for a remote item, its URI; with no track
            // in the service it describes the playlist's current item. For example, now-playing
            // text T with remote URI U gives listening_to(T) followed by a space and U.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track text is what the title shows when idle, so it is not shared as
                    // if it were a track name.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString( R.string.no_track ))) {
                        shareText = getString(R.string.listening_to,
                                nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if ( shareText.length() > 0 ) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack( playlist.getCurrentItem() );
                }

                // Reached when nothing above produced text, for example when the service holds a
                // local track with no now-playing text, or there is no playlist.
                if (shareText.length() == 0) {
                    shareText = getString( R.string.listening_to, TrackLabels.getLabel(this, trackIndex) );
                }

                // Start the share intent
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( intent );
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * AudioServiceReceiver ignores every broadcast while this is false, and the previous and next
     * buttons then step the local playlist instead of the service.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    int trackIndex = -1;

    /**
     * Each added item's id is the track position and its group the action, which is how
     * onContextItemSelected recovers both from one MenuItem.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu m, int position) {
        if (playlist != null && playlist.isValidIndex( position )) {
            AudioItem item = playlist.getItem( position );
            if (item != null) {
                // Set the context menu title
                m.setHeaderTitle( item.title );

                // Insert "Details" as the very first item
                m.add( GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
            } else {
                m.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry needs phone hardware as well as its flag; setRingtoneOrSound
            // checks hasPhoneService again before acting.
            if (ringtoneAllowed && hasPhoneService()) {
                m.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                m.add(GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                m.add(GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // The cache and playback entries come from PlaylistAdapter, and onContextItemSelected
            // handles them by the GROUP_ values 11 to 19, so both sides must use the same numbers;
            // item may be null here.
            PlaylistAdapter.addCacheMenuItems(m, position, item, cacheService, audioService, isPlaylistPlaying() && playlist.isCurrentIndex(position));
            if (shareAllowed) {
                m.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Groups 1 to 3 double as permission request codes: requestStoragePermission passes them to
     * requestPermissions and onRequestPermissionsResult switches on them.
     */
    private static final int GROUP_RINGTONE =            1;
    private static final int GROUP_NOTIFICATION_SOUND =  2;
    private static final int GROUP_ALARM_SOUND =         3;
    private static final int GROUP_SHARE =               4;

    private static final int GROUP_TRACK_INFO =          6;

    /**
     * Cache-and-play starts a download whose completion pending intent asks the player service to
     * play the track.
     */
    private static final int GROUP_CACHE_AND_PLAY =      11; // plays when available
    private static final int GROUP_CACHE =               12;
    private static final int GROUP_CACHE_REMOVE =        13;
    private static final int GROUP_PLAY_NOW =            14;
    private static final int GROUP_PLAY_NOW_FROM_START = 15;
    private static final int GROUP_PAUSE =               16;
    private static final int GROUP_STOP =                17;
    private static final int GROUP_RESET_POSITION =      18;
    private static final int GROUP_CACHE_DELETE =        19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * waiting ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // An id of -1 is not a track position, so the item goes to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected( menuItem );
        }

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case GROUP_PLAY_NOW:
            // Both play groups start the chosen track the same way, through playTrack.
            case GROUP_PLAY_NOW_FROM_START:
                playTrack( position );

                getEventName();
                getString( R.string.Audio114185_activity_title );
                Analytics.trackEvent( "Audio", "Play", "Audio114185" );
                break;

            case GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    // With write-settings access the chain moves on to the storage permission;
                    // without it the user is first sent to the system settings screen, and
                    // onActivityResult resumes the chain.
                    if (canWriteSettings()) {
                        requestStoragePermission( groupId, position );
                    } else {
                        requestWriteSettingsPermission( groupId, position );
                    }
                }
                break;
            }

            case GROUP_NOTIFICATION_SOUND: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission( groupId, position );
                    } else {
                        requestWriteSettingsPermission( groupId, position );
                    }
                }
                break;
            }

            case GROUP_ALARM_SOUND: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission( groupId, position );
                    } else {
                        requestWriteSettingsPermission( groupId, position );
                    }
                }
                break;
            }

            case GROUP_SHARE: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem( position );
                        if (item != null) {
                            String shareText = describeTrack( item );
                            if (shareText.length() == 0) {
                                shareText = getString( R.string.listening_to, TrackLabels.getLabel(this, trackIndex) );
                            }
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, shareText );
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
            }

            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem( position );
                    if (item != null) {
                        item.type.isLiveStream();

                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the details fetch.
                        pendingItem = item;
                        showDialog( 3 );
                    }
                }
                break;
            }

            case GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only on the row that is now playing in this playlist; for
                    // any other row the entry does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex( position )) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        startService(intent);
                    }
                }
                break;
            }

            case GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex( position )) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        startService(intent);
                    }
                }
                break;
            }

            // Each PendingIntent gets its own request code from RequestCodes.next(). Without FLAG_UPDATE_CURRENT,
            // getService returns an existing PendingIntent, with its old extras, when the request
            // code matches and the intents differ only in extras. Two tracks would then share one
            // play intent carrying the first track's index.
            case GROUP_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only downloadable items that are not live streams are cached; for others the
                    // entry does nothing.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Use the intent to tell when to play it
                        int requestCode = RequestCodes.next();
                        Playlist recent = playlist;
                        String trackTitle = item.title;
                        Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class );
                        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position );
                        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );
                        if (recent != null) {
                            // Besides the track index and player type, the play intent carries the
                            // playlist id, the manager's action prefix, the title when present and
                            // a pending load intent for the saved playlist file.
                            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", recent.id );
                        }
                        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114185_PlaylistManager.getActionPrefix() );
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle );
                        }
                        // FLAG_IMMUTABLE keeps the receiver of these pending intents from changing
                        // their extras, and each pending intent gets its own request code.
                        Intent loadIntent = Audio114185_PlaylistManager.createLoadIntent(this, "Audio114185_playlist.json");
                        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE) );
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE );
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with the autoplay
                            // extras.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri );
                                cacheIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true );
                                cacheIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( cacheIntent );
                            }
                            getEventName();
                            getString( R.string.Audio114185_activity_title );
                            Analytics.trackEvent( "Audio", "Play", "Audio114185" );
                        } else {
                            Toast.makeText(this,R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false);
                        } else {
                            Intent cacheIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri );
                            cacheIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false );
                            startService( cacheIntent );
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE_REMOVE: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case GROUP_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    // For the row now playing, the player seeks to 0 and the stored progress is
                    // zeroed; for any other row only the stored progress is zeroed, which needs
                    // the cache service, and the list is redrawn only when something was reset.
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex( position )) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri( position ), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri( position ), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent( "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri );
                            startService( cacheIntent );
                        }
                    }
                }
                break;

            default:
                // default context menu
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, so the superclass does not see it.
        return true;
    }

    /**
     * Remember which action and which track wait on a permission answer; -1 means none, and each
     * dialog exit and result handler resets both.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Last step of the permission chain: with storage access granted it performs the action at
     * once, otherwise it asks, first showing an explanation when the system says one is due.
     */
    private void requestStoragePermission(final int groupId, final int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString( R.string.file_save_permission_request );
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group id, which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions(Audio114185.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroupId);
                                break;

                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;

                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog( message, listener, cancelListener );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        } else {
            // Any other group id does nothing here, but the pending values are still cleared.
            switch (groupId) {
                case GROUP_RINGTONE:
                    setRingtoneOrSound( itemId, RingtoneManager.TYPE_RINGTONE );
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    setRingtoneOrSound( itemId, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case GROUP_ALARM_SOUND:
                    setRingtoneOrSound( itemId, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create().show();
    }

    /**
     * A denial or an empty grant array skips the action, and the pending values are cleared in
     * every case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound( pendingItemId, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }

            case GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound( pendingItemId, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }

            case GROUP_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound( pendingItemId, RingtoneManager.TYPE_ALARM );
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * First step of the chain when the app may not change system settings: it explains, then opens
     * the system write-settings screen for this package, and the answer arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int groupId, final int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                switch ( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // startActivityForResult is used so that returning from the settings
                        // screen calls onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData( Uri.parse("package:com.dalvitix.dev3.englishaudiobible") );
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    default:
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog( message, listener, cancelListener );
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // For 'track info' action

    volatile String lastBadUrl;

    /**
     * A null URL counts as not different, which sends a live stream straight to the empty metadata
     * view in onPrepareDialog instead of starting a fetch.
     */
    private boolean isDifferentFromLastHtml( String url )
    {
        return url != null && !url.equals( lastBadUrl );
    }

    /**
     * Item whose details are being fetched; set before showDialog(3), cleared by showTrackInfo,
     * cancellation or a failed asset open, and saved across rotation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    /**
     * Text for the details dialog, filled by fillTrackInfo, read by onPrepareDialog and saved in
     * onSaveInstanceState; a null or empty field hides its heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The dialog work is posted through handler, which belongs to the main thread, so the fetch
     * callbacks may call this from a background thread.
     */
    void showTrackInfo( final AudioItem item, final ShoutcastMetadata metadata )
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds and prepares it afresh.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A new result opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records only whether the URL differs from lastBadUrl;
                    // the dialog opens either way.
                    if (isDifferentFromLastHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private void fillTrackInfo( AudioItem item, ShoutcastMetadata metadata )
    {
        // Metadata is compared by reference with ShoutcastMetadata.empty(), so only that exact
        // instance counts as empty. For example, an item title "A" with a metadata title "B" gives
        // "A", a blank line, then "B".
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The status line reads online for any non-zero status, followed by current and unique
            // listeners, peak, maximum and bitrate, each on its own line.
            trackInfoShoutcast = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + sep
                    + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + sep
                    + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + sep
                    + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Dialogs 2 and 3 are built once and reused by the framework until removeDialog; their content
     * is filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // TrackInfoDialog
            {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Both ways of closing clear showingTrackInfo, so
                                // onSaveInstanceState no longer marks the dialog as showing.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back during the fetch cancels the task and removes the dialog, so the
                        // next details request starts a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills or hides each section; for dialog 3 it picks the fetch by item kind: a
     * live stream's metadata by URL, an asset through a file descriptor, and anything else as a
     * remote file.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog( id, dialog );

        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is true, so dialog 2 prepared after being
                // closed keeps its old content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider line and text together, or
                    // hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scroll to the last known position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // ScrollView clamps scrollTo to the current content height, so an
                                // immediate call could stop short.
                                scrollView.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: { // getting track info
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) { // live stream
                        // Check the last failed URL before fetching
                        if (isDifferentFromLastHtml( audioItem.uri )) {
                            pendingItem = audioItem;

                            TrackInfoLoader.ResultListener listener = new Audio114185TrackDownloadListener(this, audioItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute( audioItem.uri );
                            break;
                        }
                        // show no metadata
                        showTrackInfo( audioItem, ShoutcastMetadata.empty() );
                        break;
                    }

                    pendingItem = audioItem;

                    MetadataCallback listener = new Audio114185TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) { // asset
                        AssetInfoTask assetTask = new AssetInfoTask( listener );
                        pendingTask = assetTask;
                        try {
                            String filepath = audioItem.uri;
                            // Asset paths are relative to the playlist's folder when it has one;
                            // for example, folder a and file b.mp3 give a/b.mp3.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals( assetFolder )) {
                                filepath = assetFolder + "/" + filepath;
                            }
                            AssetFileDescriptor
                                    afd = getAssets().openFd(filepath);
                            assetTask.execute( afd );
                            break;
                        } catch (IOException e) {
                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the APK; the pending state is cleared before the error
                            // task is posted.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio114185TrackInfoErrorTask(this, audioItem));
                            }
                            break;
                        }
                    }

                    // remote file
                    RemoteInfoTask fileTask = new RemoteInfoTask( listener );
                    pendingTask = fileTask;
                    fileTask.execute( audioItem.uri );
                    break;
                }

                // give up
                if (handler != null) {
                    // Reached when dialog 3 is prepared with no pending item.
                    handler.post(new Audio114185TrackInfoFailedTask(this));
                }
                Analytics.trackEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
                break;
            }
        }
    }

    /**
     * Only REQUEST_WRITE_SETTINGS is handled here; resultCode is not used, and the grant is
     * checked again directly before the chain continues with the storage step.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // permission is granted, execute method again
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestStoragePermission( pendingGroupId, pendingItemId );
                }
            } else {
                // permission is denied, do not execute
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Only a phone type of NONE counts as no phone; a missing TelephonyManager is treated as
     * having one.
     */
    private boolean hasPhoneService() {
        boolean hasCellular = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService( TELEPHONY_SERVICE );
        if (telMgr != null &&
                telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = false;
        }
        return hasCellular;
    }

    /**
     * Checks for mounted external storage, a valid track that is not a live stream and, for
     * ringtones only, phone hardware, then hands the item, folder and type to SetRingtoneService;
     * each failed check ends in a toast.
     */
    private void setRingtoneOrSound( int trackId, int ringtoneType )
    {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            String typeDescription = getRingtoneTypeLabel(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeDescription), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // Get the selected track
            AudioItem item = null;
            // After the pending values were cleared, trackId is -1, isValidIndex fails and the
            // could-not-get-item toast appears.
            if (playlist.isValidIndex( trackId )) {
                item = playlist.getItem( trackId );
            }
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    // Notification and alarm sounds are allowed without phone hardware; only
                    // TYPE_RINGTONE needs it.
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    } else { // TYPE_RINGTONE without phone service
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String typeDescription = getRingtoneTypeLabel(ringtoneType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeDescription),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if ( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }

    /**
     * Builds "Title (Album, Artist, Year)" from the parts present, adds the URI for a remote item,
     * and falls back to the URI when there is no title; the result is wrapped in the listening_to
     * string even when the label is empty.
     */
    private String describeTrack( AudioItem audioItem ) {
        String labelText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // Add the album, artist and year information (if available)
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean validAlbum = (album != null && album.length() > 0);
                boolean validArtist = (artist != null && artist.length() > 0);
                boolean validYear = (year != null && year.length() > 0);
                // For example, title T with no album, artist A and year Y gives "T (A, Y)"; with
                // none of the three the title stays bare.
                if (validAlbum || validArtist || validYear) {
                    String metadataText = trackTitle + " (";

                    // Add "Album, Artist, Year"
                    if (validAlbum) {
                        metadataText += album;
                        if (validArtist) {
                            metadataText += ", " + artist;
                        }
                        if (validYear) {
                            metadataText += ", " + year;
                        }
                    } else {
                        // Add "Artist, Year"
                        if (validArtist) {
                            metadataText += artist;
                            if (validYear) {
                                metadataText += ", " + year;
                            }
                        } else {
                            // Add "Year"
                            if (validYear) {
                                metadataText += year;
                            }
                        }
                    }
                    trackTitle = metadataText + ")";
                    labelText = trackTitle;
                } else {
                    labelText = trackTitle;
                }

                // Append the URL to the text
                if (audioItem.isRemote()) {
                    if (labelText.length() > 0) {
                        labelText += " ";
                    }
                    labelText += audioItem.uri;
                }
            } else {
                // Use the URL
                String url = audioItem.uri;
                // With neither title nor URI the label stays empty, but listening_to is still
                // applied.
                if (url != null && url.length() > 0) {
                    labelText = audioItem.uri;
                }
            }
        }

        return getString( R.string.listening_to, labelText );
    }

    /**
     * Play sends the current playlist to the service and plays its current index, or 0 without a
     * playlist; previous and next go through the service only when it is playing this playlist,
     * and otherwise just move the local index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );
                    startService(intent);

                    getEventName();
                    getString( R.string.Audio114185_activity_title );
                    Analytics.trackEvent("Audio",
                            "Play",
                            "Audio114185");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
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
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows that a refresh is running; without the menu
     * item the request waits in refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            refreshPending = false;
            return;
        }
        refreshPending = true;
    }

    /**
     * refreshPending is cleared even without a menu item, so a stopped refresh is not started
     * again when the menu is created.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        refreshPending = false;
    }

    /**
     * On connect it stores the service, refreshes the UI, reconciles the two playlists and then
     * runs any pending auto-play; the order matters because playTrack needs audioService set and
     * the reconciled playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused service on this playlist makes the current time blink as soon as the
            // connection is made.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Sync the player with the expanded list, if necessary
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that isSameAs this one replaces the local copy, so both
                // share one object and its current index; an empty or missing service list is
                // instead given this playlist.
                if (serviceList != null && serviceList.size() != 0) {
                    // Is the player's list current?
                    if (playlist.isSameAs(serviceList)) {
                        // Yes, replace this list with the player's one
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // update the adapter list
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist( serviceList );
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Auto-play the requested track
                if (autoPlayTrack >= 0) {
                    // Same condition as in refreshTrackList: start only when stopped, or paused on
                    // a different playlist.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike refreshTrackList, the pending track 0 starts here without checking
                    // the player's state.
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // The icons are refreshed from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the service's process dies, not on unbindService; audioService is kept, and
        // onStop still clears the flags so the next onStart binds again.
        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            serviceBound = false;
        }
    };

    /**
     * serviceStarted means a bind was requested and serviceBound that it connected; onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * On connect it selects the shared cache file, loads this playlist's own cache file for
     * merging and starts a cache scan, which refreshTrackList skips while cacheService is still
     * null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache( "audio_cache.dat" );
            cacheService.loadForMerge( "Audio114185_cache.dat" );
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Brings the service's playlist in line with a newly loaded or expanded one
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches the old local playlist, it must be the
                // same list as the new one, otherwise the service is left untouched; in that case
                // the new list takes over the service's current track.
                if (!servicePlaylist.matches( playlist )) {
                    if (!servicePlaylist.isSameAs( newPlaylist )) {
                        return;
                    }
                    // Use the current track from the service, if possible
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index is used only if the item at it is the item
                    // actually playing; otherwise the playing item is searched in the new list,
                    // first as an item and then by URI. For example, if the playing item moved
                    // from index 4 to 5, setCurrentIndex(5) follows; -1 leaves the index alone.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem() ))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf( currentItem );
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex( currentIndex )) {
                        newPlaylist.setCurrentIndex( currentIndex );
                    }
                }
                // The new list takes the service's playback state, so the list and controls show
                // the right playing or paused mark.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, so the new list is installed unless
            // the early return above was taken.
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks for the file
     * at the cache's path, and its callers run in CacheRefreshTask.doInBackground, off the main
     * thread.
     */
    private boolean isCachedFilePresent( String fileName )
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File( cacheService.getPath( fileName )).exists();
    }

    /**
     * Holds the running scan so startPlaylistCacheTask and onStop can cancel it before it is
     * replaced or the activity stops.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Walks the playlist off the main thread, correcting each known cache entry's cached flag and
     * state against the files on disk and the player's state, and reports whether anything changed
     * so onPostExecute can redraw the list once.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Set by startPlaylistCacheTask before execute; doInBackground reads the activity's fields
         * directly from its own thread.
         */
        Audio114185 activity;

        @Override
        protected Object doInBackground( Object[] xparams )
        {
            boolean refreshAdapter = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean cacheQueuedItems = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead, and
                    // the isPlaylistCurrent checks below keep any row from being treated as the
                    // current one.
                    AudioItem currentItem = (isPlaylistCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Clear the cached flag if auto caching is off or the file is gone
                                    if (!(autoCache && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setInCache(uri, false);
                                        refreshAdapter = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Mark as cached if the file is there, otherwise reset
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setInCache( uri, true );
                                    } else {
                                        activity.cacheService.setState( uri, CacheItem.CacheState.NONE );
                                    }
                                    refreshAdapter = true;
                                }
                                // Queued downloads start only with auto-download on; a PLAYING or
                                // STREAMING entry that is not the current item of the playlist now
                                // playing is marked STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                // If cache queue is active, start queued downloads
                                if (cacheQueuedItems &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download( item.uri, false );
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistCurrent || !isCurrentItem)) {
                                    // No longer playing
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    refreshAdapter = true;
                                }
                            }

                            // Update items that are (still) playing
                            if (isPlaylistCurrent && isCurrentItem) {
                                // The current row ends as STREAMING, PLAYING or PAUSED from the
                                // service's state; in any other state continue skips it, leaving
                                // refreshAdapter as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                refreshAdapter = true;
                            }
                        }
                    }
                } else { // no player service
                    // Without a player service only the cached flag and the DOWNLOADED state are
                    // checked against the files; playback states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem( i );
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry( uri )) {
                                CacheItem cacheItem = activity.cacheService.getItem( uri );
                                if (cacheItem.cached) {
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setInCache( uri, false );
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setInCache( uri, true );
                                    } else {
                                        activity.cacheService.setState( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                refreshAdapter = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localService = activity.cacheService;
            }

            // The boolean is boxed because this raw AsyncTask passes Object results to
            // onPostExecute.
            return new Boolean( refreshAdapter );
        }

        @Override
        protected void onPostExecute( Object result )
        {
            Boolean refreshAdapter = (Boolean)result;

            // The adapter is redrawn once for the whole scan, and only when at least one entry
            // changed.
            if (!isCancelled() && refreshAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces playlist and is pushed to
     * the adapter and service, a missing saved list starts an expand, and an expand error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // New playlist is available
                boolean syncPlayer = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ));
                // syncPlayer, just above, is computed before playlist is replaced, so it compares
                // with the old list: true when a service exists and either has no playlist or is
                // playing this one.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist storedPlaylist = Audio114185_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    // The stored modes are applied over whatever the file held, so the user's
                    // current shuffle and repeat choices win.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist( playlist );
                    refreshTrackList();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // Save the playlist to a new file
                    savePlaylist();

                    // Sync the player with the loaded list, if necessary
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // Expand the bundled playlist, because no saved playlist was found
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                // A new playlist is available
                boolean syncPlayer = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist storedPlaylist = Audio114185_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist( playlist );
                    refreshTrackList();

                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // Sync the player with the expanded list, if necessary
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh button animating right away
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.broadcast.ERROR".equals( action )) {
                // STATUS carries a PlaylistStatus name, and an unknown name makes valueOf throw;
                // only ERROR_EXPANDING acts, by stopping the refresh animation.
                String status = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS" );
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf( status );
                    switch (ps) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Audio support

    private ImageButton playButton;
    private ImageButton pauseButton;

    private int displayRotation = -1;

    /**
     * Turns the player's broadcasts into UI changes; every broadcast is dropped unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return; // do not handle notifications for a different playlist
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals( action ))
            {
                String state = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.STATE" );
                intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0 );
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // playback starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons( true );
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // The seek bar is looked up again because onStop nulls it; the title is
                    // cleared on stop unless it already shows no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons( false );
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString( R.string.no_track ))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                        refreshPlaybackUi();

                        // Update the buttons
                        updatePlayPauseButtons( true );

                        startTitleBlink();
                        break;

                    // Pausing starts the blinker, while the other states call startTitleBlink,
                    // which stops it and shows the time.
                    case Paused: {
                        updatePlayPauseButtons( false );
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Each state change redraws all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals( action )) {
                // Position updates apply only while the seek bar is cached; the value goes to the
                // bar and, formatted, to the current-time label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra( "com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeText);
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
                String trackTitle = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT" );
                // An empty title shows no_track; a non-empty one is blanked while the player is
                // stopped and the title is not no_track, so a stopped player does not bring its
                // old title back.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // If stopped, do not restore the track title
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals( getString( R.string.no_track ))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals( action )) {
                // no-op
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals( action )) {
                String errorMessage = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE" );
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * These views are looked up lazily by the setters; titleView and seekBar are nulled in onStop
     * so they are fetched again after the next start.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Syncs the seek bar, times, title and buttons with the service when it plays this playlist;
     * otherwise it resets everything to the idle state with the no_track title and a blink-free
     * time.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled( true );
                if (audioService.hasTrack()) {
                    seekBar.setMax( audioService.getDuration() );
                    // The title is replaced only when it is not shown yet or still reads no_track,
                    // so an error message set earlier is kept.
                    if (titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Put the progress bar and current position in sync with the player
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position and is shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress( seekPosition );
                        String timeText = TimeFormatter.format( seekPosition );
                        setCurrentTime( timeText );
                    } else {
                        seekBar.setProgress( 0 );
                        setCurrentTime("0:00");
                    }

                    // Show track's duration if available
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        String timeText = TimeFormatter.format( trackDuration );
                        setTotalTime(timeText);
                    } else {
                        setTotalTime("0:00");
                    }

                    // The one-second progress loop is started only while playing; progressRunnable
                    // then reschedules itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed( progressRunnable, 1000L );
                    }
                } else {
                    seekBar.setProgress( 0 );
                }
                // A new listener replaces the old one on each call; a drag by the user seeks only
                // when this playlist is playing, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar ) {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar ) {
                    }
                } );
                updatePlayPauseButtons( audioService.isPlaying() );
            } else {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs on the UI thread through postDelayed and stops once the service is gone, the seek bar
     * was nulled in onStop, or playback has stopped playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    String trackTime = TimeFormatter.format(seekPos);
                    setCurrentTime(trackTime);
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed( this, 1000L );
                }
            }
        }
    };

    /**
     * Sends a LOAD request for the saved JSON file with the given maximum age; this activity
     * listens for PLAYLIST_LOADED and PLAYLIST_NOT_LOADED in reply.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.action.LOAD", null, this, Audio114185_PlaylistManager.class );
        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114185_playlist.json" );
        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before SAVE is sent, as expandPlaylist does.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.dalvitix.dev3.englishaudiobible.Audio114185.PlaylistManager.action.SAVE", null, this, Audio114185_PlaylistManager.class );
        intent.putExtra( "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114185_playlist.json" );
        Audio114185_PlaylistManager.setCurrentPlaylist(playlist);
        startService( intent );
    }

    /**
     * Pause shows only when the player is playing and this playlist is the one playing; otherwise
     * play shows, so of the buttons found, exactly one is visible.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        boolean isCurrentPlaylistPlaying = false;
        if (isPlaying) {
            isCurrentPlaylistPlaying = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (playButton != null) {
            if (isCurrentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the button with the primary color and keeps its drawable; the other
     * modes reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById( R.id.indicator_shuffle );
        if (button == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                button.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
            case SHUFFLE:
                button.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                break;
            default:
                button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                button.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
     * with the primary color, and OFF and other values use it with the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
        if (imageView == null) {
            return;
        }
        switch (mode)
        {
            case OFF:
                imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
            case ONE_TRACK:
                imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                imageView.setColorFilter( ThemeUtils.getAttrColor(this, R.attr.colorPrimary) );
                imageView.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                break;
            default:
                imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                imageView.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                break;
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts.
     */
    private Toast toast = null;
    private void showToast( String message ) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private void setTotalTime( String totalTime ) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText( totalTime );
        }
    }

    private void setCurrentTime( String currentTime ) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if (currentTimeView != null) {
            currentTimeView.setText( currentTime );
        }
    }

    /**
     * statusText is updated even when no title view exists, because onSaveInstanceState and the
     * title checks elsewhere read it.
     */
    private void setTrackTitle( String trackTitle ) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; nothing happens until currentTimeView
     * has been looked up by setCurrentTime.
     */
    private void startTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    private boolean blinkState = false;

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted from
     * background fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips the current time between visible and invisible;
                    // startTitleBlink stops the ticks and makes it visible again.
                    if (currentTimeView != null) {
                        if (blinkState) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkState = !blinkState;
                    }
                }
            });

}
