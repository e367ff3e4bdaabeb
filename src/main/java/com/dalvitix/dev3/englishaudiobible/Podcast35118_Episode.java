/*
 * Shows one episode of a podcast playlist and drives its playback through a bound audio service
 * and its offline copy through a bound cache service. onStart binds both services and registers
 * three local broadcast receivers; onStop saves the cache, unbinds and unregisters them, so
 * audioService and cacheService are only non-null between those calls and every use checks for
 * null. showTrack picks trackIndex and refreshes the title, date, description, status, saved
 * position and menu items. Play, pause and menu actions go through playTrack and pausePlayback,
 * which send action intents to the audio service. Broadcasts from the services update the status
 * text, seek bar, download progress and menu items whenever they concern the URI of the shown
 * track, and the seek position is mirrored to the cache service as a saved progress per URI.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast35118_Episode extends AndromoActivity
{
    /**
     * Ids for the items added in onCreateContextMenu and handled in onContextItemSelected. They
     * are passed straight to menu.add, so they must stay distinct from one another and from ids
     * that the base class may put in the same context menu.
     */
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Shared by every instance of this screen; here it is used only to answer isHelperEnabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Static and false by default. It gates the Download, Cancel and Delete options-menu items in
     * onPrepareOptionsMenu, and the two download items of the context menu, so those items stay
     * hidden while it is false.
     */
    private static boolean downloadsAllowed;
    /**
     * -1 means no lookup has been done yet. onCreate fills it from TrackLabels, and showTrack uses
     * it to build the analytics category label.
     */
    int themeId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    /**
     * Flipped by the blinker runnable on each tick and read on the next tick to choose whether the
     * current-time text is visible or invisible, which makes the time flash.
     */
    private boolean titleBlinkOn;
    private ProgressBar downloadProgress;
    /**
     * References taken in onCreateOptionsMenu. They stay null until the options menu has been
     * created, which is why every method that touches them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Index of the shown track in playlist. -1 means none. Only showTrack assigns it, and only
     * after getItem succeeds. It is saved under "Track" and read back in onCreate.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * The playlist this screen shows. It may be replaced by the service's own instance in
     * onServiceConnected so that its current index and playback state match what the service is
     * playing.
     */
    private Playlist playlist;
    /**
     * Mode used by the play button and the Play context item. onStart reloads it from
     * PodcastPreferences, so preference changes apply the next time the screen starts.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created when the activity is constructed. It posts the delayed status restore that follows a
     * DELETED broadcast.
     */
    private final Handler handler = new Handler();

    private int headerColor;
    /**
     * Default tint for the controls and time texts. applyTextColors replaces it with the toolbar
     * theme's text color or with a color passed from applyColors.
     */
    private int accentColor = 0xDFFFFFFF;

    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Set when bindService is called and cleared in onStop. Together with audioServiceConnected it
     * stops onStart from binding a second time while a bind is still in flight.
     */
    private boolean audioBindPending;
    private boolean audioServiceConnected;
    private AudioService audioService;
    /**
     * Receives the bound AudioService and reconciles which playlist the service and this screen
     * use, depending on what the service is already doing.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder holds a reference to the service; if get() returns null, the method
            // returns before marking the connection, so the screen behaves as if unbound.
            final ServiceBinder<AudioService> serviceBinder = (ServiceBinder<AudioService>)service;
            audioService = serviceBinder.serviceRef.get();
            if (audioService == null)
                return;

            audioServiceConnected = true;

            // Sync up the seek bar and play/pause buttons
            syncSeekBar();

            // With a playlist of its own, there are three cases. If the service has none, it is
            // given this one. If it holds the same playlist, the service's instance is adopted for
            // its current state. If it holds a different one but is not preparing, playing or
            // paused, it is replaced. A service busy with another playlist is left alone.
            if (playlist != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // the service has no playlist; give it this one
                    audioService.setPlaylist(playlist);
                    // Player type 2 tags playback started from this screen. STATE_CHANGED
                    // broadcasts are only applied when they carry the same type, and the else
                    // branch below only adopts a service playlist started with type 2.
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // service is playing this playlist -- use it for the updated info
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                {
                    // service is not playing; set its playlist to mine
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Redraws the options menu so onPrepareOptionsMenu recomputes Go-to-current-track
                // now that the service and its playlist are known.
                invalidateOptionsMenu();

                // If the service is paused on the shown track, blinking stops so the paused
                // position is shown steadily instead of flashing.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }
            }
            else
            {
                // Without a playlist of its own, the screen adopts the service's playlist only
                // when it was started as player type 2 and its id equals or is contained in this
                // class name. It then shows that playlist's current track.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2)
                {
                    final String activityStreamName = getClass().getName();
                    if (activityStreamName.equals(servicePlaylist.id) || activityStreamName.contains(servicePlaylist.id))
                    {
                        // sync the view to the playlist that the service is playing
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Android calls this when the service's process is lost. Clearing audioService makes
            // every later check treat the service as absent until a new connection arrives.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private boolean cacheBindPending;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Receives the bound AudioCacheService, which tracks per-URI cache state and saved playback
     * progress for this podcast.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            final ServiceBinder<AudioCacheService> serviceBinder = (ServiceBinder<AudioCacheService>)service;
            cacheService = serviceBinder.serviceRef.get();
            cacheBound = true;

            if (cacheService != null)
            {
                // Selects the shared cache file and merges this podcast's own cache file into it.
                // onStart repeats the same two calls when it finds the service already bound.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadForMerge("Podcast35118_cache.dat");

                // update the status for the current track
                if (playlist != null)
                {
                    // Refreshes the status line for the shown track. The saved position is
                    // restored only when the audio service is not currently on this track;
                    // otherwise syncSeekBar and progressUpdater show the live position.
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        updateStatusForFile(currentItem.uri);

                        // restore the progress, but only if we're not playing this track
                        if (audioService != null)
                        {
                            boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
                            if (!isPlayingThisTrack)
                                updateProgressForFile(currentItem.uri);
                        }
                        else
                        {
                            updateProgressForFile(currentItem.uri);
                        }
                    }

                    // Menu items depend on the cache state that has just become available, so they
                    // are recomputed here.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        // Delegates the decision to the shared helper, passing the fixed key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast Episode";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast35118_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // The layout supplies the music_controls stub and the ids looked up throughout this class,
        // such as seekbar, play, pause, status_text and the time texts.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, because onStart registers and onStop unregisters all
        // receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast35118_activity_title);

        // inflate the episode controls into the stub
        final ViewStub headerStub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates the episode controls in place of the stub. Setting the inflated id to NO_ID
        // makes the inflated root keep the id declared in its own layout. If inflation yields
        // nothing, the stub is hidden.
        if (headerStub != null)
        {
            headerStub.setLayoutResource(R.layout.episode_controls);
            headerStub.setInflatedId(View.NO_ID);
            final View inflatedControls = headerStub.inflate();
            if (inflatedControls == null)
                headerStub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not already known. Its click listener is attached, and
        // it is registered for a context menu, so a long press opens the menu built in
        // onCreateContextMenu.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        // Looks up the theme id only once per instance; showTrack uses it to label analytics
        // events.
        if (themeId == -1)
            themeId = TrackLabels.getId(this, "com.dalvitix.dev3.englishaudiobible.Podcast35118");

        // Restores the shown index from a previous instance. The track is normally displayed in
        // onStart, which loads the playlist and shows trackIndex whenever it is not -1.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // Without a saved index, the TRACK_INDEX extra chooses the track. An extra of -1 or an
        // out-of-range index makes showTrack return without changes.
        if (playlist != null && trackIndex == -1)
        {
            final Intent intent = getIntent();
            if (intent != null)
            {
                final int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast35118_PlaylistManager.getPlaylist();
                showTrack(track);
            }
        }

        final LinearLayout sticky = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads an ad into the sticky content layout; refreshAds repeats this for the same layout.
        AdManager.loadAd(this, sticky);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyTextColors to take the accent from the toolbar theme instead of from a
        // given color.
        applyTextColors(-1);
    }

    /**
     * itemColor -1 is a sentinel: the accent comes from the toolbar theme's text color, and it
     * stays unchanged if the theme attribute resolves to 0. The play and pause icons are then
     * tinted with SRC_IN, which keeps their shape and replaces their color, and five text views
     * get the same color.
     */
    private void applyTextColors(final int itemColor)
    {
        if (itemColor == -1)
        {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
        {
            accentColor = itemColor;
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        final TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
            status.setTextColor(accentColor);

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);

        final TextView trackNumber = (TextView)findViewById(R.id.track_text);
        if (trackNumber != null)
            trackNumber.setTextColor(accentColor);

        final TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null)
            date.setTextColor(accentColor);
    }

    /**
     * A header color of -1 leaves the backgrounds unchanged. The accent is passed on as is, so an
     * accent of -1 again means the theme-derived color.
     */
    @Override
    protected final void applyColors(final int headerColor, final int accentColor)
    {
        if (headerColor != -1)
        {
            this.headerColor = headerColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.headerColor);
            final LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(this.headerColor);
        }

        applyTextColors(accentColor);
    }

    /**
     * Loads the playlist and shows a track, binds both services once, registers the receivers and
     * syncs the seek bar. Every step is guarded so that repeated starts do not bind or register
     * twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The playlist comes from Podcast35118_PlaylistManager only when none is held yet, so an
        // instance adopted from the service in onServiceConnected is kept.
        if (playlist == null)
            playlist = Podcast35118_PlaylistManager.getPlaylist();

        if (playlist != null)
        {
            // A known trackIndex, restored or shown before, takes priority over the intent's
            // TRACK_INDEX extra.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                final Intent intent = getIntent();
                if (intent != null)
                {
                    final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only when neither connected nor pending. BIND_AUTO_CREATE creates the service if
        // needed. The intent carries player type 2, matching the type used for all playback from
        // this screen.
        if (!audioServiceConnected && !audioBindPending)
        {
            audioBindPending = true;
            final Intent audioServiceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. A started service keeps running after
        // onStop unbinds, so downloads can go on. BIND_IMPORTANT raises its priority while bound.
        // If it is already bound, only the cache files are selected again.
        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;
            final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            if (cacheService != null)
            {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadForMerge("Podcast35118_cache.dat");
            }
        }

        // Receivers are registered through LocalBroadcastManager, so they only see broadcasts sent
        // inside this process. The null check keeps each one from being registered twice; onStop
        // unregisters it and sets it back to null.
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Listens for per-URI download progress, completion, cancellation and errors, which drive
        // the status text, the download progress bar and the menu items.
        if (fileDownloaderReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        // Listens for cache-level events; the handler compares each event's URI with the shown
        // track before changing anything.
        if (cacheServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // Sync up the seek bar and play/pause buttons
        syncSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A reused activity receives its new intent here. setIntent makes later getIntent calls see
     * it, the playlist is reloaded from the manager, and a track is shown only when the extra is
     * present.
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);

            final Playlist intentPlaylist = Podcast35118_PlaylistManager.getPlaylist();
            if (intentPlaylist != null)
                playlist = intentPlaylist;

            final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentTrackIndex != -1)
                showTrack(intentTrackIndex);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Saves the cache through the still-bound service before unbinding. Unbinding while a bind is
     * only pending also cancels it. All flags are reset so the next onStart binds again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioServiceConnected || audioBindPending)
        {
            unbindService(audioConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }

        // Unregistering and nulling each receiver lets onStart create and register a fresh one
        // next time.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing seekBar also stops progressUpdater, which only reschedules itself while seekBar
        // is non-null; syncSeekBar looks the bar up again in onStart.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy()
    {
        // Stops the blink timer so its runnable no longer toggles the time text after the activity
        // is destroyed.
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        final LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored under "Track", the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the episode menu and keeps references to the items that later code shows or hides.
     * The share item is forced into the action bar with its own icon, or removed when sharing is
     * off.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Go-to-current-track is shown only when the service plays this playlist, has a current index,
     * and that index differs from the shown one. For example, current index 4 with track 2 shown
     * makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                final boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items need downloads allowed, a bound cache and a playlist. Download is shown
        // for a remote, uncached track in a downloadable state, Cancel while it is queued or
        // downloading, and Delete for a remote track that is cached.
        if (downloadsAllowed && cacheService != null && playlist != null)
        {
            final String currentUri = getCurrentUri();
            final AudioItem currentTrack = playlist.getItem(trackIndex);
            final boolean isDownloadSupported = currentTrack != null && currentTrack.isRemote() && !cacheService.getItem(currentUri).cached;
            if (downloadItem != null)
                downloadItem.setVisible(isDownloadSupported && isDownloadable(currentUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadSupported && isDownloading(currentUri));
            if (deleteItem != null)
                deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && (cacheService.getItem(getCurrentUri()).cached));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // Jumps to the track the service's copy of the playlist marks as current, or shows a
            // toast when there is none or no playlist.
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    final int playingTrack = playlist.getCurrentIndex();
                    if (playingTrack != -1)
                        showTrack(playingTrack);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Only possible while the cache service is bound; otherwise nothing happens.
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            // When the cache service is not bound, the DELETE action is sent as a start intent
            // with the URI, so the service performs it once it is started.
            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
            // Downloads without autoplay. The fallback intent matches this with AUTOPLAY set to
            // false.
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false);
                }
                else
                {
                    final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            // Seeks the service to 0 and clears the saved progress of the playlist's current item,
            // which may differ from the shown track. The seek bar and time text are reset only
            // when the shown track is the one playing.
            case R.id.rewind:
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            cacheService.setProgress(currentTrack.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Stops only when the service holds this playlist; the STOP action is delivered as a
            // start intent.
            case R.id.stop:
                if (isServicePlayingPlaylist())
                {
                    final Intent stopIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            // Builds "title (artist, album, date) uri", leaving out empty parts. For example, an
            // empty artist, album "Psalms" and a parseable date give "title (Psalms, <short date>)
            // uri". A date that fails to parse adds nothing but still leaves the parentheses.
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();

                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String itemTitle = audioItem.title;
                        final String location = audioItem.artist;
                        final String locationState = audioItem.album;
                        final String date = audioItem.date;
                        final boolean hasLocation = location != null && location.length() > 0;
                        final boolean hasLocationState = locationState != null && locationState.length() > 0;
                        final boolean hasDate = date != null && date.length() > 0;

                        if (hasLocation || hasLocationState || hasDate)
                        {
                            itemTitle += " (";
                            if (hasLocation)
                            {
                                itemTitle += location;
                                if (hasLocationState)
                                    itemTitle += ", " + locationState;
                                if (hasDate)
                                {
                                    final Date dateObject = DateParser.parse(date);
                                    if (dateObject != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasLocationState)
                            {
                                itemTitle += locationState;
                                if (hasDate)
                                {
                                    final Date dateObject = DateParser.parse(date);
                                    if (dateObject != null)
                                        itemTitle += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDate)
                            {
                                final Date dateObject = DateParser.parse(date);
                                if (dateObject != null)
                                    itemTitle += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                            itemTitle += ")";
                        }

                        shareText = itemTitle + " " + audioItem.uri;
                    }
                    // Whenever a playlist exists, the shared text replaces the activity title,
                    // even when no item is found at trackIndex and shareText is still empty.
                    title = shareText;
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The composed text is formatted into the listening_to string and sent as plain
                // text to any app that accepts ACTION_SEND.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds the item only if no item with that id is already in the menu, so repeated calls never
     * produce duplicates.
     */
    private static void addMenuItem(final ContextMenu menu, final int menuId, final int stringId)
    {
        if (menu.findItem(menuId) == null)
            menu.add(ContextMenu.NONE, menuId, ContextMenu.NONE, stringId);
    }

    /**
     * Beyond the header, items are added only while the cache service is bound and a playlist
     * exists. A remote, uncached track gets the download, cancel, stream, pause and stop options;
     * a local or cached track gets play, pause and stop. Rewind and Delete follow from the seek
     * bar and cache state.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null)
        {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null && currentItem.isRemote() && !cacheService.getItem(getCurrentUri()).cached)
            {
                if (downloadsAllowed && isDownloadable(getCurrentUri()))
                {
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isDownloading(getCurrentUri()))
                    addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                final String currentFile = getCurrentUri();
                if (cacheService != null)
                {
                    final CacheItem.CacheState streamState = cacheService.getState(currentFile);
                    // Streaming is offered only when the track is not already streaming,
                    // downloading, downloaded, playing or paused in the cache's view.
                    final boolean isTrackStreamable = (streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING && streamState != CacheItem.CacheState.PAUSED);
                    if (isTrackStreamable)
                        addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }

                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
            else
            {
                // Play is offered unless this track is already playing, and Pause and Stop only
                // when it is. isPlayingThisTrack covers both the playlist and the track index.
                if (audioService != null)
                {
                    if (!isPlayingThisTrack() || !audioService.isPlaying())
                        addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);

                    if (isPlayingThisTrack() && audioService.isPlaying())
                        addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
                else if (!isPlayingThisTrack() || !audioService.isPlaying())
                {
                    addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            }

            // Rewind appears whenever the bar shows a position above 0, whether it comes from live
            // playback or from a saved progress.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);

            if (cacheService.getItem(getCurrentUri()).cached)
                addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Dispatches the context-menu ids. Several cases share their logic with the options-menu cases
     * above, including the same start-intent fallbacks for when the cache service is not bound.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        switch (item.getItemId())
        {
            // Play uses the preferred mode, so an uncached remote track may download instead of
            // stream. Stream forces PlayerType.STREAM whatever the preference.
            case MENU_ITEM_PLAY:
                playTrack(playMode);
                getString(R.string.Podcast35118_activity_title);
                Analytics.trackEvent(getActivityType(), "Play", "Podcast35118");
                return true;
            case MENU_ITEM_STREAM:
                playTrack(PlayerType.STREAM);
                getString(R.string.Podcast35118_activity_title);
                Analytics.trackEvent(getActivityType(), "Play", "Podcast35118");
                return true;
            // A new request code from RequestCodes.next keeps each play PendingIntent distinct.
            // The intent is handed to the cache service directly, or as the AUTOPLAY_INTENT extra
            // when the service is not bound, together with AUTOPLAY true.
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playTrackIntent = Podcast35118.buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentUri(), false, true, playTrackIntent);
                        }
                        else
                        {
                            final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playTrackIntent);
                            startService(cacheIntent);
                        }
                        getString(R.string.Podcast35118_activity_title);
                        Analytics.trackEvent(getActivityType(), "Play", "Podcast35118");
                    }
                }
                return true;
            case MENU_ITEM_DOWNLOAD:
                if (cacheService != null)
                {
                    cacheService.download(getCurrentUri(), false);
                }
                else
                {
                    final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            // Pausing applies only when the service is on the shown track of this playlist.
            case MENU_ITEM_PAUSE:
                if (isPlayingThisTrack())
                    pausePlayback();
                return true;
            case MENU_ITEM_STOP:
                if (isServicePlayingPlaylist())
                {
                    final Intent stopIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case MENU_ITEM_REWIND:
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        final AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            cacheService.setProgress(currentTrack.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUri());
                return true;
            case MENU_ITEM_DELETE:
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentUri());
                }
                else
                {
                    final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                    startService(cacheIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Finds the seek bar lazily and keeps it. It returns null if the layout has no bar, and
     * callers check for that before using seekBar.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True when the service holds this playlist, whatever track or state it is in.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Adds to isServicePlayingPlaylist the check that the service's current index is the shown
     * track. It does not check the playback state, so it is also true while paused or stopped on
     * that track.
     */
    private boolean isPlayingThisTrack()
    {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
    }

    /**
     * Every state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING counts as downloadable; for
     * example NONE, STREAMING, PAUSED, CANCELLED and ERROR do. Without a bound cache service
     * nothing is downloadable.
     */
    private boolean isDownloadable(final String fromUri)
    {
        if (cacheService == null)
            return false;

        final CacheItem.CacheState state = cacheService.getState(fromUri);
        final boolean isDownloadable = (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
        return isDownloadable;
    }

    /**
     * True only for QUEUED or DOWNLOADING; false when the cache service is not bound.
     */
    private boolean isDownloading(final String fromUri)
    {
        if (cacheService == null)
            return false;

        final CacheItem.CacheState state = cacheService.getState(fromUri);
        return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Marks the cache state of the shown URI as PAUSED before sending the PAUSE action, so the
     * status is already correct when the service broadcasts its new state.
     */
    private void pausePlayback()
    {
        final boolean isThisFilePlaying = (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex);
        if (isThisFilePlaying)
        {
            if (cacheService != null)
                cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);

            final Intent pauseIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Returns 0 when there is no seek bar. The bar works in milliseconds, since showTrack sets its
     * maximum to the duration in seconds times 1000.
     */
    private int getSeekPosition()
    {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Does nothing without a playlist or with an invalid index. Otherwise it gives the playlist to
     * the service with auto-resume and picks a route. Asset items play directly. For remote items
     * that are not live streams, a cached copy plays locally; otherwise STREAM mode streams and
     * any other mode downloads if possible. Other items only get the handover.
     */
    private void playTrack(final PlayerType playerType)
    {
        if (playlist == null)
            return;

        boolean canPlay = playlist.isValidIndex(trackIndex);

        if (!canPlay)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoResume(true);
        }

        final AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        if (audioItem.isAsset() || audioItem.isAsset())
        {
            final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            // The bar's position is sent as SEEK_TO and also saved in the cache, so playback
            // starts from where the bar shows and the position survives a restart.
            final int progress = getSeekPosition();
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", progress);
            if (cacheService != null)
                cacheService.setProgress(audioItem.uri, progress);
            // The PLAYING status is shown at once, before the service reports its own state.
            showCacheStatus(CacheItem.CacheState.PLAYING);
            startPlayback(intent);
        }
        else if (!audioItem.type.isLiveStream() && audioItem.isRemote())
        {
            if (cacheService != null)
            {
                final boolean isAvailableOffline = cacheService.getItem(audioItem.uri).cached;
                if (isAvailableOffline)
                {
                    // play the local file
                    final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                    final int progress = getSeekPosition();
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", progress);
                    cacheService.setProgress(audioItem.uri, progress);

                    // keep the streaming state if the service is still streaming this track
                    if (audioService != null && audioService.getCurrentItem() != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        showCacheStatus(CacheItem.CacheState.STREAMING);
                    else
                        showCacheStatus(CacheItem.CacheState.PLAYING);

                    startPlayback(intent);
                }
                else
                {
                    // Only STREAM mode plays an uncached remote track at once. Any other mode goes
                    // to the download branch, which starts playback only after the download.
                    if (playerType == PlayerType.STREAM)
                    {
                        // play the file using streaming
                        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                        final int progress = getSeekPosition();
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", progress);
                        cacheService.setProgress(audioItem.uri, progress);

                        // Shows PLAYING when the service is already on this track and not
                        // streaming it, and STREAMING otherwise.
                        if (audioService != null && audioService.getCurrentItem() != null && isCurrentTrack(audioService.getCurrentItem().uri) && !audioService.isStreaming())
                            showCacheStatus(CacheItem.CacheState.PLAYING);
                        else
                            showCacheStatus(CacheItem.CacheState.STREAMING);

                        startPlayback(intent);
                    }
                    else if (isDownloadable(audioItem.uri))
                    {
                        // The bar position is saved before the download starts, so the finished
                        // track resumes there. download is called with true here, whereas the
                        // Download menu items pass false; a false result brings up a toast.
                        final String filePath = audioItem.uri;
                        if (filePath != null && filePath.length() > 0)
                        {
                            // When CacheSettings reports the cache as disabled, no download is
                            // attempted and a storage toast is shown instead.
                            if (CacheSettings.isCacheEnabled())
                            {
                                cacheService.setProgress(audioItem.uri, getSeekPosition());
                                final boolean isDownloading = cacheService.download(filePath, true);
                                if (!isDownloading)
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex. Callers that
     * compare URIs also require a non-empty value, so an empty URI never matches.
     */
    private String getCurrentUri()
    {
        String uri = "";
        if (playlist != null)
        {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
                uri = audioItem.uri;
        }
        return uri;
    }

    /**
     * A null or empty file never counts as the current track, even when getCurrentUri is also
     * empty.
     */
    private boolean isCurrentTrack(final String file)
    {
        final String currentUri = getCurrentUri();
        return (file != null && file.length() > 0 && file.equals(currentUri));
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void showCacheStatus(final CacheItem.CacheState status)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY)
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }

    /**
     * Looks up the status view lazily and keeps it; nothing happens if the layout lacks it.
     */
    private void setStatusText(final String text)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Hides the download bar; FileDownloaderReceiver shows it again on the next progress
     * broadcast.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * An index with no item leaves everything as it was, including trackIndex. Otherwise this
     * fills all the episode views for the item, restores its status and saved position, updates
     * the menus, reflects the service's playback state and logs an analytics event.
     */
    private void showTrack(final int index)
    {
        if (playlist == null)
            return;
        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem == null)
            return;

        trackIndex = index;

        final String title = audioItem.title;
        final String description = audioItem.description;
        String relativeTime = "";
        // A parseable date is shown as a relative span such as "3 days ago", measured in minutes
        // or more. A date that fails to parse is shown as its raw string, and an empty date hides
        // the date view.
        if (audioItem.date != null && audioItem.date.length() > 0)
        {
            final Date postDate = DateParser.parse(audioItem.date);
            final Date now = new Date();
            if (postDate != null)
                relativeTime = DateUtils.getRelativeTimeSpanString(postDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                relativeTime = audioItem.date;
        }

        final TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        final TextView trackNumberText = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // The position is 1-based. For example, trackIndex 0 in a 12-item playlist is
            // formatted with x_of_y as 1 and 12.
            final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackNumberText != null)
            {
                trackNumberText.setText(trackText);
                trackNumberText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackNumberText != null)
                trackNumberText.setVisibility(View.GONE);
        }

        final TextView relativeTimeText = (TextView)findViewById(R.id.date_text);
        if (relativeTime != null && relativeTime.length() > 0)
        {
            if (relativeTimeText != null)
            {
                relativeTimeText.setText(relativeTime);
                relativeTimeText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (relativeTimeText != null)
                relativeTimeText.setVisibility(View.GONE);
        }

        final TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            if (description != null)
                descriptionText.setText(description);
            else
                descriptionText.setText(getString(R.string.no_description));
        }

        // The artist heading, line and text are shown together or hidden together, depending on
        // whether artistName is non-empty.
        final TextView artistHeaderText = (TextView)findViewById(R.id.artist_heading);
        final View artistLineView = findViewById(R.id.artist_line);
        final TextView artistText = (TextView)findViewById(R.id.artist_text);
        final String artistName = "";
        if (artistName.length() > 0)
        {
            if (artistHeaderText != null)
                artistHeaderText.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artistName);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeaderText != null)
                artistHeaderText.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // update the status for the current track
        final String fromUri = audioItem.uri;
        updateStatusForFile(fromUri);

        final String fileUri = audioItem.uri;
        // The download bar stays visible only while the cache reports DOWNLOADING for this URI.
        // Any other state, QUEUED included, or an unbound cache hides it.
        final CacheItem.CacheState state = cacheService != null ? cacheService.getState(fileUri) : CacheItem.CacheState.NONE;
        final boolean isDownloading = state == CacheItem.CacheState.DOWNLOADING;
        if (!isDownloading)
            hideDownloadProgress();

        // restore the progress
        updateProgressForFile(audioItem.uri);

        // Duration is in seconds and the bar in milliseconds; for example, 125 gives a maximum of
        // 125000. A duration of 0 or less leaves the total time and maximum unchanged.
        if (audioItem.duration > 0)
        {
            final String totalTime = TimeFormatter.formatSeconds(audioItem.duration);
            setTotalTimeText(totalTime);
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }

        updateGotoMenuItem();
        updateDownloadMenuItems();

        // Mirrors the service's state, whichever track it is on. Playing syncs the bar and blinks;
        // Paused stops blinking; Stopped resets the bar to 0 and blinks; Preparing blinks and
        // shows "buffering" for a remote track that has no cached copy.
        if (audioService != null)
        {
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            final AudioService.PlaybackState playerState = audioService.getState();
            if (playerState == AudioService.PlaybackState.Playing)
            {
                syncSeekBar();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
            }
            else if (playerState == AudioService.PlaybackState.Paused)
            {
                stopBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (playerState == AudioService.PlaybackState.Stopped)
            {
                resetProgress();
                startBlinking();
                showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
            }
            else if (playerState == AudioService.PlaybackState.Preparing)
            {
                startBlinking();
                if (playlist != null)
                {
                    final AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null && currentAudioItem.isRemote() && (cacheService == null || !cacheService.getItem(currentAudioItem.uri).cached))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }

        getString(R.string.Podcast35118_activity_title);
        // The analytics category is "Podcast (" plus the theme's track label plus ")", and the
        // event label is the episode title.
        final String trackLabel = TrackLabels.getLabel(this, themeId);
        final String title2 = "Podcast (" + trackLabel + ")";
        final String label = title;
        Analytics.trackEvent(title2, "Show Track", label);
    }

    /**
     * Shows Go-to-current-track only when the service plays this playlist on a track other than
     * the shown one. The menu is invalidated only when visibility actually changes, which avoids
     * redrawing on every call.
     */
    private void updateGotoMenuItem()
    {
        if (gotoTrackItem != null)
        {
            final boolean isGotoVisible = gotoTrackItem.isVisible();
            boolean showGoto = false;

            if (audioService != null && trackIndex != -1)
            {
                if (isServicePlayingPlaylist())
                {
                    final boolean isPlayingFile = playlist != null && playlist.getCurrentIndex() == trackIndex;
                    if (!isPlayingFile)
                        showGoto = true;
                }
            }

            if (isGotoVisible != showGoto)
            {
                gotoTrackItem.setVisible(showGoto);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Without a bound cache or a playlist, all three download items are hidden. Otherwise each
     * item's visibility is recomputed and the menu is invalidated only if something changed.
     * Invalidating makes onPrepareOptionsMenu run again, which also applies the downloadsAllowed
     * check.
     */
    private void updateDownloadMenuItems()
    {
        if (cacheService == null || playlist == null)
        {
            boolean refreshMenu = false;
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
            if (refreshMenu)
                invalidateOptionsMenu();
            return;
        }

        final String currentUri = getCurrentUri();
        final AudioItem currentTrack = playlist.getItem(trackIndex);
        final boolean isDownloadSupported = currentTrack != null && currentTrack.isRemote() && !cacheService.getItem(currentUri).cached;

        boolean refreshMenu = false;
        if (downloadItem != null)
        {
            final boolean isDownloadVisible = downloadItem.isVisible();
            final boolean downloadable = isDownloadSupported && isDownloadable(currentUri);
            if (isDownloadVisible != downloadable)
            {
                downloadItem.setVisible(downloadable);
                refreshMenu = true;
            }
        }

        if (cancelDownloadItem != null)
        {
            final boolean isCancelVisible = cancelDownloadItem.isVisible();
            // Here Cancel is shown only while the cache reports DOWNLOADING for the shown URI.
            final boolean downloading = isDownloadSupported && cacheService != null && cacheService.getState(currentUri) == CacheItem.CacheState.DOWNLOADING;
            if (isCancelVisible != downloading)
            {
                cancelDownloadItem.setVisible(downloading);
                refreshMenu = true;
            }
        }

        if (deleteItem != null)
        {
            boolean isDeleteVisible = deleteItem.isVisible();
            final boolean canDelete = currentTrack != null && currentTrack.isRemote() && (cacheService.getItem(getCurrentUri()).cached);
            if (isDeleteVisible != canDelete)
            {
                deleteItem.setVisible(canDelete);
                refreshMenu = true;
            }
        }

        if (refreshMenu)
            invalidateOptionsMenu();
    }

    /**
     * Nothing happens while the cache service is unbound, so the status shown earlier remains.
     */
    private void updateStatusForFile(final String fromUri)
    {
        if (cacheService != null)
        {
            final CacheItem.CacheState cacheState = cacheService.getState(fromUri);
            showCacheStatus(cacheState);
        }
    }

    /**
     * Applies only a saved progress above 0. A zero or missing progress leaves the bar and time
     * text as they are.
     */
    private void updateProgressForFile(final String fileUri)
    {
        if (cacheService != null)
        {
            final int progress = cacheService.getProgress(fileUri);
            if (progress > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        }
    }

    /**
     * Puts the bar and current time back to the start, looking the bar up again if onStop cleared
     * it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the bar once a second from the service while this track is current. It reschedules
     * itself only while the service is playing, so it stops on pause, on stop, when the service
     * goes away, or once onStop has cleared seekBar.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    final boolean isServicePlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    final boolean isThisFilePlaying = isServicePlaying &&
                            audioService.getPlaylist().getCurrentIndex() == trackIndex;
                    if (isThisFilePlaying)
                    {
                        final int seekProgress = audioService.getCurrentPosition();
                        // A position of 0 or less is shown as 0:00.
                        if (seekProgress > 0)
                        {
                            seekBar.setProgress(seekProgress);
                            setCurrentTimeText(TimeFormatter.format(seekProgress));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Always looks the bar up again, which restores it after onStop. Nothing runs until the audio
     * service is bound; onServiceConnected calls this again. When the service is on this track,
     * the bar shows live position and duration in milliseconds and polling starts; otherwise it
     * shows the cached saved progress.
     */
    private void syncSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            final boolean isServicePlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
            final boolean isTrackPlaying = isServicePlaying && audioService.getPlaylist().getCurrentIndex() == trackIndex;

            if (audioService.hasTrack() && isTrackPlaying)
            {
                // update the display to show the position of a playing song
                seekBar.setMax(audioService.getDuration());
                final int seekProgress = audioService.getCurrentPosition();
                if (seekProgress > 0)
                {
                    seekBar.setProgress(seekProgress);
                    setCurrentTimeText(TimeFormatter.format(seekProgress));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                final int duration = audioService.getDuration();
                if (duration > 0)
                    setTotalTimeText(TimeFormatter.format(duration));
                else
                    setTotalTimeText("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                // update the display to show progress for a non-playing song that has a saved position
                final AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && audioItem != null)
                {
                    final int progress = cacheService.getProgress(audioItem.uri);
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }
            // The listener is attached on each sync and reacts only to user drags. It seeks the
            // service only when the service is on this track, but always saves the position for
            // the shown URI, so a later play starts there.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        final boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex;
                        if (isPlaying)
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));

                        if (cacheService != null)
                            cacheService.setProgress(getCurrentUri(), progress);
                    }
                }

                public final void onStartTrackingTouch(final SeekBar seekBar)
                {

                }

                public final void onStopTrackingTouch(final SeekBar seekBar)
                {

                }
            });


            // The pause button shows only when the service is actually playing this track; in
            // every other case the play button shows.
            updatePlayPauseButtons(audioService.isPlaying() && isTrackPlaying);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. The surrounding buttons view gets the
     * matching listener, so a tap anywhere on it toggles playback.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void setTotalTimeText(final String totalTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    private void setCurrentTimeText(final String currentTime)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }

    /**
     * Plays in the preferred mode and logs a Play event with the activity type and this podcast's
     * key.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        public final void onClick(final View v)
        {
            playTrack(playMode);
            getString(R.string.Podcast35118_activity_title);
            Analytics.trackEvent(getActivityType(), "Play", "Podcast35118");
        }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
        public final void onClick(final View v)
        {
            pausePlayback();
        }
    }

    /**
     * The action intent is delivered through startService. If the service is not connected yet,
     * the same intent is also used to bind, and onServiceConnected then syncs the bar; if it is
     * connected, the bar is synced now.
     */
    private void startPlayback(final Intent audioIntent)
    {
        startService(audioIntent);
        if (!audioServiceConnected)
        {
            audioBindPending = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            syncSeekBar();
        }
    }

    private void stopBlinking()
    {
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Starts only once currentTimeText has been looked up by setCurrentTimeText; before that, the
     * call does nothing.
     */
    private void startBlinking()
    {
        if (blinker != null && currentTimeText != null)
        {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On each tick the time text alternates between visible and invisible. The tick interval is
     * decided by BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeText != null)
            {
                if (titleBlinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Prefers the cache's own state and falls back to defaultState only when that state is NONE or
     * no cache is bound. For example, STREAMING stays STREAMING, and NONE with a PLAYING default
     * becomes PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(final String fileUri, final CacheItem.CacheState defaultState)
    {
        final CacheItem.CacheState cacheState = cacheService != null ? cacheService.getState(fileUri) : CacheItem.CacheState.NONE;
        return cacheState != CacheItem.CacheState.NONE ? cacheState : defaultState;
    }

    /**
     * Turns audio service broadcasts into view updates. State changes are matched against the
     * shown track; position changes and track changes are matched by URI and by playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                final String extraState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                final int playerType = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.dalvitix.dev3.englishaudiobible.extra.CURRENT_ITEM");
                // A state change applies only when it comes from player type 2, this playlist's
                // current index is the shown track, and the broadcast item matches that current
                // item. Enum.valueOf below throws if the state extra is null or names no
                // PlaybackState.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(extraState);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing)
                    {
                        syncSeekBar();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    }
                    else if (newState == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    }
                    else if (newState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    }
                    else if (newState == AudioService.PlaybackState.Preparing)
                    {
                        startBlinking();
                        if (playlist != null)
                        {
                            final AudioItem currentAudioItem = playlist.getItem(trackIndex);
                            if (currentAudioItem != null && currentAudioItem.isRemote() && (cacheService == null || !cacheService.getItem(currentAudioItem.uri).cached))
                                setStatusText(getString(R.string.buffering));
                        }
                    }

                    // When playback has just started, Go-to-current-track is recomputed, since the
                    // service's current track may now differ.
                    final AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(extraState);
                    if (audioState == AudioService.PlaybackState.Playing)
                    {
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    // Any state change that is not for the shown track, including one from another
                    // player type, puts the view back to a stopped look: bar at 0, play button
                    // shown, time blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // Applies the new position only when it belongs to the shown URI, and also saves
                // it in the cache so the position survives leaving the screen.
                final String file = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
                if (isCurrentTrack(file))
                {
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    if (cacheService != null)
                        cacheService.setProgress(file, seekPosition);
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
                final int index = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", -1);
                // Follows the service to its new track when it plays this playlist, unless that
                // track is already shown.
                if (index != trackIndex && isServicePlayingPlaylist())
                    showTrack(index);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
            {
                // Shown only while the audio service is bound; no URI check is made here.
                if (audioService != null)
                    showCacheStatus(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors, but only for broadcasts whose FROM_URI
     * equals the shown track's non-empty URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    final long progress = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0l);
                    final long totalBytes = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0l);
                    // With a known total, both the text and the bar show progress; the bar hides
                    // itself once progress reaches the total. With an unknown total of 0, only a
                    // byte count is shown.
                    if (totalBytes > 0)
                    {
                        final String statusText = TimeFormatter.formatProgress(context, progress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(statusText);

                        // Both byte counts go through the same toProgressUnits conversion, so the
                        // bar's ratio stays that of progress to total.
                        final int progressValue = TimeFormatter.toProgressUnits(progress);
                        final int totalValue = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateDownloadMenuItems();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    // A non-empty message is shown inside the error_message string; otherwise the
                    // generic ERROR label is shown. In both cases the download bar is hidden and
                    // the menu items are recomputed.
                    final String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        final String msg = context.getString(R.string.error_message, errorMessage);
                        setStatusText(msg);
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Shows cache events for the shown track. Most branches match FROM_URI, while STATUS_CHANGE
     * matches the FILE extra.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast35118_cache.dat"))
                        updateDownloadMenuItems();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                        updateDownloadMenuItems();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished or already cached download hides the bar, marks the track DOWNLOADED
                // and updates the menus. The cache entry is then set to DOWNLOADED, together with
                // the live position when the service is on this track.
                final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    hideDownloadProgress();
                    updateDownloadMenuItems();

                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    if (fromUri != null && cacheService != null && playlist != null)
                    {
                        // -1 marks "audio service not on this track". In that case only the state
                        // is stored and the saved position is kept.
                        final int position = isPlayingThisTrack() ? audioService.getCurrentPosition() : -1;
                        if (position != -1)
                            cacheService.setProgressAndState(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        else
                            cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action))
            {
                // For the shown track, "deleted" is shown at once with a toast. After 4.5 seconds
                // the status is restored from the service's playing or paused state, otherwise
                // from the cache state, and the menu items are recomputed.
                final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null)
                            handler.postDelayed(new Runnable()
                            {
                                public final void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        else if (audioService.isPaused())
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        else if (cacheService != null)
                                            showCacheStatus(cacheService.getState(getCurrentUri()));
                                    }
                                    else if (cacheService != null)
                                    {
                                        showCacheStatus(cacheService.getState(getCurrentUri()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500L);

                        Toast.makeText(Podcast35118_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        final String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            final String msg = context.getString(R.string.error_message, errorMessage);
                            setStatusText(msg);
                        }
                        else
                        {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // The state is read from the STATUS extra. Enum.valueOf throws if it names no
                // CacheState; a null status is ignored.
                String fromUri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentUri()))
                    {
                        final String stringState = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATUS");
                        if (stringState != null)
                        {
                            final CacheItem.CacheState state = CacheItem.CacheState.valueOf(stringState);
                            showCacheStatus(state);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }
}
