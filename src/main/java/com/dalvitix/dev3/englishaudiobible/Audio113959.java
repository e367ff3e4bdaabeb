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
import android.content.res.Resources;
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
 * Activity that is also the click, track-row and context-menu listener for its own views: onClick
 * handles the transport and indicator buttons, onTrackClicked plays a tapped row, and
 * onCreateTrackContextMenu adds row items whose group id picks the action and whose item id
 * carries the row position back to onContextItemSelected.
 */
public class Audio113959 extends AndromoActivity implements View.OnClickListener, 
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    private static boolean firstRun = true;
    /**
     * Last background color given to applyColors other than -1, kept so the music controls bar can
     * be painted with it.
     */
    private int controlsBackgroundColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a service title
     * may replace it.
     */
    private String statusText;
    
    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113959_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so every instance shares it; isHelperEnabled asks it with the argument "none".
     */
    private static AndromoActivity.ActivityHelper themeResolver = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return themeResolver.isEnabled(this, "none");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else uses it: onStart registers the three receivers through it and
        // onStop unregisters them, and onCreate always runs before both.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title.
        setActivityTitle(R.string.Audio113959_activity_title);

        // Force loading of the ViewStub during onCreate() so findViewById() will work on things inside it.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the id from its own layout instead of taking one
        // from the stub; if inflation gives null the stub is hidden instead.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
                musicControls.setVisibility(View.GONE);
        }

        // Setup the play and pause buttons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // playButton and pauseButton are fields, so they are looked up only while still null;
        // updatePlayPauseButtons does the same lazy lookup before toggling their visibility.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Initialize the Previous and Next buttons.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Initialize the shuffle and loop indicators.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain R.id.recycler, since it is used here without a null check; fixed
        // size lets the list skip re-measuring itself when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info request was pending at save time; together with
        // showingTrackInfo it makes the playlist load below ask for a maximum age of 0 instead of
        // one day.
        boolean prevInfo = false;

        // Restores what onSaveInstanceState stored under the same keys; on a fresh start none of
        // this runs and the fields keep their declared defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                prevInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status text is put back on the title view at once, before the player
            // service has connected and updateControls can set it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These three flags drive the refresh menu item and reloads: startProgressWhenReady
            // replays a refresh progress that began before the menu existed, needRefreshAction
            // keeps the item in the menu, and playlistExpandable decides whether onStop saves and
            // onRestart reloads.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if the intent that started this activity has an auto-play track specified.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no auto-play request; a non-negative index is consumed by
            // refreshPlaylistAdapter or onServiceConnected, whichever first finds both a playlist
            // and a bound service.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only code that sets it later in this instance can make the
        // first track start once the list is ready.
        startPlayOnLoad = false;
        // When the manager is already loading or expanding, no new load is started here; its
        // result arrives later through PlaylistManagerReceiver.
        if (Audio113959_PlaylistManager.isLoadingOrExpanding(this)) {
            // the playlist is already there; on a fresh start find out again whether it can be expanded.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio113959_track_types, R.array.Audio113959_track_files);

            // check if the playlist is already loading or expanding.
            if (Audio113959_PlaylistManager.isExpanding(this))
                startRefreshing();
        } else {
            // find out whether the playlist has to be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio113959_track_types, R.array.Audio113959_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge goes to the manager as MAX_AGE_MILLISECS: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day, on a plain start, and 0 when the activity is recreated
                // while the track-info dialog was showing or its fetch was pending.
                long maxAge = (!(showingTrackInfo || prevInfo)) ? (24 * 60 * 60 * 1000) : 0L;
                loadPlaylist(maxAge);
            } else {
                // build the playlist from the resources right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // requestPlaylistExpand uses the same path, so lists built here and by the manager
                // carry one path.
                expander.path = "Audio113959/playlist_254216_214224_113959";
                // addTracks reads four array resources together: files, titles, descriptions and
                // track types, the same ids requestPlaylistExpand sends to the manager.
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this, R.array.Audio113959_track_files, R.array.Audio113959_track_titles, R.array.Audio113959_track_descriptions, R.array.Audio113959_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                // The class name is the playlist id here and in requestPlaylistExpand, so a list
                // built either way carries the same id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }

        // volume controls on hardware/software volume button will be for the playing music stream type (not ringer).
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the content ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded in displayRotation; a null display leaves it at its
        // default -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyControlColors take the text color from the toolbar theme rather
        // than from a caller.
        applyControlColors(-1);
    }

    // -1 takes the text color from the toolbar theme.
    private void applyControlColors(int textColor) {
        // With -1 the primary color comes from the toolbar theme's text color; if the theme
        // attribute resolves to 0, primaryColor keeps its current value. Playback controls and
        // times are tinted with the primary color and the shuffle and repeat indicators with the
        // secondary one, which updateShuffleIndicator and updateRepeatIndicator later swap to show
        // on and off.
        if (textColor == -1) {
            int theme_prev = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme_prev != 0)
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_prev));
        } else
            primaryColor = textColor;
        // Starts equal to the primary color so that, without a toolbar theme, both indicators look
        // like the other controls; with a theme the inactive color is derived from the primary
        // one.
        secondaryColor = primaryColor;
        {
            int theme_prev = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme_prev != 0)
                secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme_prev), primaryColor);
        }

        // adjust the colors of the play and pause buttons.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // adjust the colors of the other controls.
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    @Override
    protected final void applyColors(int pBackgroundColor, int pTextColor) {
        // A background of -1 leaves the controls' background unchanged, while the text color is
        // always passed on, where -1 again means the toolbar theme.
        if (pBackgroundColor != -1) {
            controlsBackgroundColor = pBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyControlColors(pTextColor);
    }

    /**
     * Gives "audio_event": "Audio" lowercased is "audio", followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // find out what type of stream we'll be using
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested is set before the call and serviceBound only in onServiceConnected, so
        // together they keep a second bind from being issued while the first connection is still
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The player-type extra of 0 is the same value the play button sends, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // The cache connection is bound on every start without a guard; onStop unbinds it on every
        // stop, which keeps the calls paired.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so every start registers a fresh one.
        if (audioServiceReceiver == null) {
            // register for AudioService broadcasts
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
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
            // register for SetRingtoneService broadcasts
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // register for PlaylistManager broadcasts
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If the player service is not bound yet this shows the stopped state; onServiceConnected
        // calls updateControls again once the service is there.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // see if we should get the playlist again
        if (playlistExpandable) {
            AdManager.refresh();
            // Only expandable playlists are refreshed on restart: a list the manager last expanded
            // is expanded again, a saved one is loaded with a maximum age of 86,400,000 ms (one
            // day), and any other state leaves the current list alone.
            PlaylistStatus status = Audio113959_PlaylistManager.getState(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // load the stored playlist
                loadPlaylist(24 * 60 * 60 * 1000);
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
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and the playlist's playback state and index so
        // refreshPlaylistAdapter can scroll back to the same row.
        savePreferences();

        // Reset on every pause; onRetainCustomNonConfigurationInstance sets it true again when the
        // pause is part of a configuration change.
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

        // save the expanded playlist unless it is saved already.
        if (playlistExpandable && !Audio113959_PlaylistManager.isSavingOrExpanding(this)) {
            // An expanded playlist is written out on stop unless the manager is already saving or
            // expanding, so a second save is not started on top of a running one.
            savePlaylist();
        }

        // Try to Cancel the AsyncTask.
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread; the scan loop also checks isCancelled
            // on each track and stops early.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect the service
        if (serviceBound || bindRequested) {
            // A bind that was requested but never connected must still be unbound, hence the check
            // on both flags; clearing them lets the next onStart bind again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbound on every stop because onStart binds it on every start; since the cache service
        // was also started, it keeps running after this.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // unregister broadcast receivers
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

        // clear UI references.
        trackTitleView = null;
        // The cached title view and seek bar are dropped so later lookups find the current views;
        // a null seekBar also keeps updateProgressRunnable from posting itself again, and
        // stopRefreshing collapses the refresh item.
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // cancel pending track info task
        if (pendingTask != null) {
            // A running track-info fetch is cancelled and the pending item dropped before the
            // activity goes away.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        // Stops the pause blink so it no longer toggles the time view.
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is open; otherwise the key is
        // absent and onCreate restores it as the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist from an expander with only path, modes and id set and stores it as the
     * manager's current playlist, then starts the manager with the EXPAND action, the four
     * resource ids, the file name and SAVE_AFTER_EXPANDING. The result arrives through
     * PlaylistManagerReceiver, whose PLAYLIST_EXPANDED and ERROR_EXPANDING branches call
     * stopRefreshing to end the progress started here.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio113959_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113959/playlist_254216_214224_113959";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio113959_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113959_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113959_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113959_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113959_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113959_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the progress on the refresh menu item, or records that it should start once the
        // menu is created.
        startRefreshing();
    }

    /**
     * Attaches the current playlist to the list, starts a cache scan, scrolls to the saved row and
     * then handles any pending auto-play. Auto-play needs both a playlist and a bound service;
     * onServiceConnected runs the same check, so whichever of loading and binding finishes last
     * starts the track.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        // reloading the playlist clears the playlist adapter, so assign it again.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter, passing this activity for its context and
            // listener parameters; later calls only swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio113959));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null)
                pa.setPlaylist(playlist);
        }
        // restore position in list
        startPlaylistCacheTask();
        // "listIndex" is written by savePreferences on pause and before a refresh; with no saved
        // value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int startPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startPos);
            }
        }
        if (playlist != null && audioService != null) {
            // automatically play the requested track.
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack 3 with the service stopped, or paused on a different
                // playlist, plays track 3; with the service playing, or paused on this same list,
                // nothing starts. In every case the request is used up.
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // keep the current playlist running
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play nothing further happens unless startPlayOnLoad was
                // set; then track 0 starts under the same stopped-or-paused-elsewhere rule.
                if (!startPlayOnLoad)
                    return;
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // keep the current playlist running
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            startPlayOnLoad = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        String eventName = getEventName();
        String label = getString(R.string.Audio113959_activity_title);

        Analytics.trackEvent("Audio", "Play", "Audio113959");
    }

    private void playTrack(int position) {
        // The index is set on the activity's playlist first, even when no service is bound, so the
        // list records the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioItem audioItem = null;
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        if (pa != null)
            audioItem = pa.getItem(position);
        // Playing needs both the adapter's item for this position and a service object; the
        // service is handed this playlist with start position 0 and auto-resume off before the
        // play intent is sent.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling the title view makes updateControls replace the title with the service's
            // now-playing text.
            trackTitleView = null;
            // If the connection was lost the play intent has still been sent; a new bind is
            // requested and updating the controls is left to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    // preferences holding the shuffle and repeat settings.
    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // activity-private getPreferences file that holds the list position.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's playlist and the indicator, stores its enum
     * name under "REPEAT_MODE", and shows the message as a toast only when it is non-empty, so
     * menu selections (null message) are silent and indicator taps are announced.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Shuffling reorders the activity's list right away, while switching to SEQUENTIAL only
     * changes the mode field here. The mode is then stored under "PLAYLIST_MODE" and a non-empty
     * message shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        // set the service playlist's shuffle mode.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity list or hasSameOrder
            // reports that it differs from the activity list, so a service list already in the
            // just-shuffled order is left alone.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * With preferences available, valueOf either returns a constant or throws
     * IllegalArgumentException for a stored name that is not one, so the fallback chain below runs
     * only when getPrefs returns null; OFF's name is the default when nothing was stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF; // set to default.
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // set to default.
        }
        return shuffleMode;
    }

    private void savePreferences() {         // save position in list
        if (layoutManager != null) {
            // Uses the first fully visible row; when none is fully visible the call returns
            // RecyclerView.NO_POSITION (-1), which is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index as the
                        // playlist reports it.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareMenuVisible is false the share item is removed entirely; otherwise it is
        // forced onto the action bar with the share icon.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // optionally enable the refresh menu item.
        if (needRefreshAction) {
            // The refresh item is kept only when needRefreshAction is set; if a refresh began
            // before the menu existed, startRefreshing now finds the item and starts its progress.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the checked state of the shuffle menu options.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        // set the checked state of the loop menu options.
        MenuItem loopMenu = menu.findItem(R.id.repeat_mode);
        if (loopMenu != null) {
            SubMenu subMenu = loopMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // Maps each repeat mode to its menu item, for example ONE_TRACK to
                // repeat_mode_single; the default label shares OFF's branch, so an unexpected mode
                // checks the off item.
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only handlers that set consumed keep the item from the base class; the shuffle items,
        // and the repeat items when there is no playlist, leave it false, so
        // super.onOptionsItemSelected also sees them.
        boolean consumed = false;
        switch (item.getItemId()) {
            // Share text comes from the playing track when the service has one, otherwise from the
            // playlist's current item. Example: now-playing text "Psalm 23" on a remote item with
            // uri U gives the listening_to string for "Psalm 23", a space, then U. An empty result
            // falls back to listening_to with the label TrackLabels gives for selectedTrackIndex.
            case R.id.share: {
                String text = "";
                // The now-playing text is skipped when empty or equal to the no_track string, so
                // that placeholder is not shared.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        text = getNowPlayingText(ai);
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrackIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
            }
            break;

            // playlist shuffle off.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // playlist shuffle on.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // repeat mode off.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            // repeat mode single.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            // repeat mode all.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            // Stop goes to the bound service's class; with no service object nothing is sent, but
            // the item still counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }

            // This item only shows a long toast with the no_current_track text.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            // refresh playlist
            case R.id.refresh: {
                // The list position is saved first so refreshPlaylistAdapter can scroll back to it
                // once the expanded list arrives.
                savePreferences();

                requestPlaylistExpand();

                String eventName = getEventName();
                String label = getString(R.string.Audio113959_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio113959");
                Analytics.trackEvent("Audio", "Refresh", null);

                consumed = true;
            }
            break;

            default: break;
        }
        // Unhandled ids, and handlers that left consumed false, fall through to the base class.
        return consumed || super.onOptionsItemSelected(item);
    }

    // See if the playlist that the service plays is the one loaded here.
    private boolean isPlayingCurrentPlaylist() {
        // False when either side is missing. isSameAs is asked of this activity's list.
        return (audioService != null && playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; without one the header
                // falls back to the generic menu title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The three sound items depend on ringtoneAllowed, notificationAllowed and
            // alarmAllowed; a ringtone also needs a device with telephony.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            // Cache items come from PlaylistAdapter; the last argument is true only when the
            // service is playing this list and this row is its current index.
            PlaylistAdapter.addCacheMenuItems(menu, position, audioItem, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        // The row position travels as the item id; -1 marks items that are not track rows and go
        // to the base class.
        int position = aItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(aItem);
        // The group id picks the action set up in onCreateTrackContextMenu or
        // PlaylistAdapter.addCacheMenuItems; every handled group returns true, even when its guard
        // skips the work.
        switch (aItem.getGroupId()) {
            // track info.
            case 6: {
                // Showing GET_TRACK_INFO_DLG_ID runs onPrepareDialog for that id, which reads
                // pendingAudioItem and starts the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(GET_TRACK_INFO_DLG_ID); // show "Getting Track Info" dialog.
                    }
                }
            }
            break;

            // play the track in the music player.
            case 14:
            case 15:
                // Groups 14 and 15 both play the row through playTrack, the same path as tapping
                // it.
                playTrack(position);

                String eventName = getEventName();
                String label = getString(R.string.Audio113959_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio113959");
                break;

            // pause the track in the music player.
            case 16: {
                // Pause is sent only when the service is playing this list and the row is its
                // current index; any other row is ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) { // match if was currently playing track in list.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;

            // stop the track in the music player.
            case 17: {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;

            // go back to the beginning of the track.
            case 18: {
                // Rewinds a row: for the service's current track in this list it seeks to 0 and
                // resets the cached progress; for any other row only the cached progress is reset,
                // and nothing happens when the cache service is not bound.
                if (audioService != null && playlist != null) {
                    boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean served = false;
                    if (servicePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0); // go back to the beginning of file.
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        served = true;
                    }
                    else if (audioCacheService != null) {
                        // go back to the beginning of file, though the file may not be playing.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        served = true;
                    }

                    // show the new state of the media player.
                    if (served) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            // download the track and don't play automatically.
            case 12:
                // Downloads without auto-play; items that are not downloadable or are live streams
                // are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the request goes as a DOWNLOAD start
                        // intent instead, so it does not depend on the binding having completed.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // stop download.
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // download the track and play after download is complete.
            case 11:
                // Downloads a row and gives the cache service a PendingIntent that asks
                // AudioService to play that row afterwards, carrying the track index, player type,
                // playlist id, the manager's action prefix and the title.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntent matching
                        // ignores extras, and without FLAG_UPDATE_CURRENT an existing match comes back unchanged, so equal
                        // intents under one code would reuse the first TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        // pl holds the list seen at this moment, so the id put in the intent
                        // belongs to it.
                        Playlist pl = playlist;
                        String downloadTitle = audioItem.title;

                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio113959_PlaylistManager.getActionPrefix());
                        if (downloadTitle != null && !downloadTitle.isEmpty())
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", downloadTitle);

                        // tell the service how to load the playlist
                        Intent loadIntent = Audio113959_PlaylistManager.createLoadIntent(this, "Audio113959_playlist.json");
                        // A second PendingIntent, for loading the saved playlist file, is nested
                        // in the play intent with its own request code; FLAG_IMMUTABLE keeps the
                        // holder from changing either intent's extras.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // The bound service is called directly; otherwise the same request
                            // goes through a DOWNLOAD start intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            String eventName2 = getEventName();
                            String label2 = getString(R.string.Audio113959_activity_title);

                            Analytics.trackEvent("Audio", "Play", "Audio113959");
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // delete downloaded file from storage.
            case 19: {
                // Deletes the row's cached file, through the bound cache service or a DELETE start
                // intent when it is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // ringtone.
            case 1: {
                // Sound items run in two steps: without permission to write system settings the
                // user is first sent to that settings screen and onActivityResult resumes with the
                // same group and row; with it, ensureStoragePermission checks storage access and
                // then calls setAsSound.
                if (!ringtoneAllowed)
                    break;
                if (canWriteSettings()) {
                    ensureStoragePermission(1, position);
                } else {
                    ensureWriteSettingsPermission(1, position);
                }
                break;
            }

            // notification sound.
            case 2: {
                if (!notificationAllowed)
                    break;
                if (canWriteSettings()) {
                    ensureStoragePermission(2, position);
                } else {
                    ensureWriteSettingsPermission(2, position);
                }
            }
            break;

            // alarm sound.
            case 3: {
                if (!alarmAllowed)
                    break;
                if (canWriteSettings()) {
                    ensureStoragePermission(3, position);
                } else {
                    ensureWriteSettingsPermission(3, position);
                }
            }
            break;

            // share track info.
            case 4: {
                // Shares the row's now-playing text; a missing playlist or item shows an error
                // toast and starts nothing.
                if (!shareAllowed)
                    break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrackIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (intent != null)
                    startActivity(intent);
            }
            break;

            // Groups not handled here go to the base class.
            default: return super.onContextItemSelected(aItem);
        }
        return true;
    }

    private void ensureStoragePermission(int context_group, int context_item) {
        // The group and row are kept in fields because the permission result only carries the
        // request code; the group (1, 2 or 3) is used as that code so onRequestPermissionsResult
        // can map it back to a sound type.
        pendingRequestCode = context_group;
        pendingItemId = context_item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, the dialog explains first; OK requests the
                // permission, while the cancel button or dismissal clears the pending fields.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio113959.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, context_group);
        } else {
            // Permission already granted: the sound is set at once and the pending request
            // cleared. Example: group 2 with row 5 calls setAsSound(5, TYPE_NOTIFICATION).
            switch (context_group) {
                case 1:
                    setAsSound(context_item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(context_item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(context_item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row saved by ensureStoragePermission is used here; an empty grantResults, as when
        // the request is interrupted, or a denial sets no sound.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private void ensureWriteSettingsPermission(int context_group, int context_item) {
        // Records the pending group and row before asking, so onActivityResult can continue with
        // them after the settings screen.
        pendingRequestCode = context_group;
        pendingItemId = context_item;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        // Request code 50 is matched in onActivityResult, which checks
                        // canWriteSettings again rather than reading the result code.
                        startActivityForResult(permissionIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); on older versions this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // continue a pending sound request after the Write System Settings screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Resumes the sound request only if writing settings is now allowed and a request is
            // still pending; otherwise the pending request is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1)
                        ensureStoragePermission(pendingRequestCode, pendingItemId);
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // see if the device has a telephone service.
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
        // device without telephony, returns false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsSound(int context_item, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and telephony when setting a ringtone; each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(context_item) ? playlist.getItem(context_item) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // live streams can't be set as sounds.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        // set as alarm, ringtone, or notification sound.
                        Intent updateRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        // On success SetRingtoneService gets the item, the playlist folder and the
                        // sound type; its RINGTONE_SET and ERROR broadcasts go to
                        // SetRingtoneReceiver.
                        updateRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        updateRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        updateRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(updateRingtoneIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType) {
        String s;
        // Only the three RingtoneManager types used by setAsSound are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return s;
    }

    private String getNowPlayingText(AudioItem audioItem) {
        // Builds share text from an item. Example: title "John 3", artist "A", album "B", no year
        // gives "John 3 (A, B)"; a remote item then gets a space and its uri, and the result goes
        // into the listening_to string. With no title only the uri is used, and a null item puts
        // an empty string into listening_to.
        String trackText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String showName = audioItem.artist;
                String className = audioItem.album;
                String titleName = audioItem.year;
                boolean show = showName != null && showName.length() > 0;
                boolean className2 = className != null && className.length() > 0;
                boolean title = titleName != null && titleName.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and the present parts are comma-separated in that order.
                if (show || className2 || title) {
                    text += " (";
                    if (show) {
                        text += showName;
                        if (className2) {
                            text += ", ";
                            text += className;
                        }
                        if (title) {
                            text += ", ";
                            text += titleName;
                        }
                    } else if (className2) {
                        text += className;
                        if (title) {
                            text += ", ";
                            text += titleName;
                        }
                    } else if (title) {
                        text += titleName;
                    }
                    text += ")";
                }
                String audioText = text;
                // include the url when the item has one.
                if (audioItem.isRemote()) {
                    if (audioText.length() > 0)
                        audioText += " ";
                    text = audioText + audioItem.uri;
                }
                trackText = text;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    trackText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    @Override
    public void onClick(View v) {
        // Intents go to the class of the bound service object, so each action needs audioService;
        // prev and next fall back to moving the activity's list when the service plays another
        // list.
        if (v == null)
            return;

        Intent serviceIntent = null;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist; the
                    // service is handed this playlist first.
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    String eventName = getEventName();
                    String label = getString(R.string.Audio113959_activity_title);

                    Analytics.trackEvent("Audio", "Play", "Audio113959");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.prev:
                // When the service plays this list it moves the track itself; otherwise only the
                // activity's current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode.
                switch (repeatMode) {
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
            break;
        }
    }

    // Code to support the Refresh ActionBar Button.

    // start the refresh progress, or remember to start it once the menu item exists.
    private void startRefreshing() {
        // startProgressWhenReady is also saved with the instance state, so a refresh running
        // during recreation restarts its progress when onCreateOptionsMenu finds the item.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    // stop the refresh progress.
    private void stopRefreshing() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // Does nothing when the layout has no seek bar. When the service plays this list, the bar,
        // times, title and play/pause buttons follow the service; otherwise everything resets to
        // the stopped look with the no_track title and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service text when no title view is cached, no
                    // status was set, or the status is the no_track placeholder; a title set by a
                    // broadcast is otherwise kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second progress loop; updateProgressRunnable reposts
                    // itself only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging the bar seeks only while the service still plays this list, but the
                // time label follows the finger either way; changes made in code (fromUser false)
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxAge) {
        // The answer is handled in PlaylistManagerReceiver: PLAYLIST_LOADED installs the list and
        // PLAYLIST_NOT_LOADED requests an expansion.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.action.LOAD", null, this, Audio113959_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113959_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.action.SAVE", null, this, Audio113959_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113959_playlist.json");
        // The intent carries only the file name, so the list to save is handed over through the
        // manager's static current playlist before the service starts.
        Audio113959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this activity's list; exactly one of the two buttons
        // is visible at a time.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Off uses the secondary tint and on the primary one; SHUFFLE keeps whichever drawable
            // is already set.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon, told apart by secondary versus primary tint.
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace the shown text instead of queuing new
            // toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // These setters look up their view once and reuse it; onStop clears trackTitleView so the
        // next call finds it again.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view check so the text survives in saved state even when
        // the title view is missing.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // stop blinking the current time and leave it visible.
    private void stopTimeBlink() {
        // The time view is made visible again so a stop during the hidden half of the blink does
        // not leave it blank.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isFileCached(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    // hands the reloaded playlist to the service, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service list the new list is handed over as it is. Otherwise a service list that
        // fails both matches and isSameAs against the new one stops the method here and the
        // service keeps its own; the shown callers pass the playlist field itself, so playlist and
        // newPlaylist are one object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is looked up in the new list by item and
                    // then by uri. Example: service index 4 holds a different item than the one
                    // playing, which sits at 7 in the new list, so the new list's index becomes 7.
                    int trackPosition = servicePlaylist.getCurrentIndex();
                    if (trackPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            trackPosition = newPlaylist.indexOf(serviceAudioItem);
                            if (trackPosition == -1)
                                trackPosition = newPlaylist.indexOfUri(serviceAudioItem.uri); // match by file name.
                        } else
                            trackPosition = -1;
                    }
                    // An index of -1 from a failed lookup leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(trackPosition))
                        newPlaylist.setCurrentIndex(trackPosition);
                }
                // The new list takes the service's playback state so the controls and the cache
                // scan read the state the service reports.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean shouldUpdateControls() {
        return true;
    }

    private static boolean logSeekBarState() {
        return false;
    }

    private static boolean shouldUpdateNowPlayingText() {
        return true;
    }

    /**
     * Returns false, and onServiceConnected passes this result to setAutoResume, so auto-resume
     * stays off when the activity adopts or assigns a playlist.
     */
    private static boolean shouldRefreshCacheState() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldRefreshCacheState();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED replaces the list, keeps the stored shuffle and repeat modes, syncs
            // the service, refreshes the list and indicators, saves the list again and updates the
            // controls.
            if ("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new playlist to the service if it plays this playlist or none.
                boolean assignToService = true;
                // Decided before the field is replaced, against the old list: && binds tighter
                // than ||, so the answer is false with no service or with a service list that is
                // not the same as ours, and true when the service has no list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    assignToService = false;

                // Modes are read from preferences before the field changes, so the loaded list
                // always takes the user's stored modes.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                Playlist loadedPlaylist = Audio113959_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // keep the user's playlist modes.
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldUpdateControls();

                    // update player to new list or to stopped.
                    updateControls();
                    logSeekBarState();
                    // A paused service playing this list resumes the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null)
                            blinkHandler.start();
                    }
                    shouldRefreshCacheState();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt by expansion.
                requestPlaylistExpand();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    assignToService = false;

                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                // Same handling as PLAYLIST_LOADED without savePlaylist, since the expand request
                // was sent with SAVE_AFTER_EXPANDING true; the refresh progress ends whether or
                // not a list came back.
                Playlist expandedPlaylist = Audio113959_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // keep the user's playlist modes.
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshCacheState();
                }
                stopRefreshing();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113959.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name, and valueOf throws for any other string;
                // only ERROR_EXPANDING stops the refresh progress.
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Called from refreshPlaylistAdapter and from the cache connection, so whichever of
        // playlist and cache service arrives last runs a scan that finds a list; a previous scan
        // is cancelled first.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // brings the cache states of the playlist's tracks up to date.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the task reads the activity's fields from its worker thread.
         */
        Audio113959 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Reconciles each track's cache entry with the files on storage. With a player service
            // it also queues allowed downloads, clears PLAYING or STREAMING marks from tracks the
            // service is not playing, and marks the service's current track as streaming, playing
            // or paused. Returns whether anything changed.
            Playlist pl = activity.playlist;
            boolean updated = false;
            if (pl != null && activity.audioCacheService != null) {
                // Both settings are read once per scan.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item, so no row counts as the service's track.
                    boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceAudioItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track so a cancel from onStop or a new
                    // scan ends the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String code = track.uri;
                            boolean isServiceTrack = track.isSameAs(serviceAudioItem);

                            if (activity.audioCacheService.hasEntry(code)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(code);
                                // An entry marked cached whose file is missing, or with caching
                                // disabled, is marked not cached. A DOWNLOADED entry not yet
                                // marked cached becomes cached when its file exists, and otherwise
                                // goes back to NONE.
                                if (cacheItem.cached) {
                                    // the file is gone, so mark it as not downloaded.
                                    if (!(cacheEnabled && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(code, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.fileName))
                                        activity.audioCacheService.setInCache(code, true);
                                    else
                                        activity.audioCacheService.setState(code, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable track that is not a
                                // live stream is downloaded now without auto-play.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        activity.audioCacheService.download(track.uri, false);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaylist || !isServiceTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's track in this list is set to STOPPED.
                                    activity.audioCacheService.setState(code, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets its state from the player; a track
                            // that is neither playing nor paused is skipped, leaving its state as
                            // it was.
                            if (servicePlaylist && isServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setState(code, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setState(code, CacheItem.CacheState.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setState(code, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cache files are checked, with the same
                    // rules; entries that are already correct are skipped with continue so updated
                    // stays unchanged.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String code = track.uri;
                            if (activity.audioCacheService.hasEntry(code)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(code);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isFileCached(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setInCache(code, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.isFileCached(cacheItem.fileName))
                                        activity.audioCacheService.setInCache(code, true);
                                    else
                                        activity.audioCacheService.setState(code, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed so onPostExecute can redraw the list only when the scan changed
            // something.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updated = (Boolean) obj;
            // onPostExecute runs on the main thread, so the adapter can be notified here; a
            // cancelled scan never redraws.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's list, so playback of
            // some other list never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState; valueOf throws for a
                // missing or unknown name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                        // Preparing shows the new title and the pause button before playback
                        // begins and resets the time and bar to 0.
                        case Preparing:
                            // grab the name of the file or stream.
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            // reset the current time and progress bar.
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // reset the current time and progress bar.
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            // Stopped resets bar, time and buttons and blanks the title unless it
                            // already shows the no_track text.
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // reset the file or stream name display.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Playing runs a full updateControls, which also starts the per-second
                        // progress loop.
                        case Playing:
                            shouldUpdateControls();
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // Paused shows the play button and starts blinking the time until
                        // stopTimeBlink.
                        case Paused:
                            // blink the current time while paused.
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null)
                                blinkHandler.start();
                            break;
                        default:
                            break;
                    }

                // redraw the list to show the new state of the media player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so rows can show the new player state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar follows seek-position broadcasts only while a seek bar is cached;
                    // onStop clears it.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else
                    logSeekBarState();
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // An empty or missing title becomes the no_track text. While the service is
                // stopped and the title shows anything other than the no_track text, such as the
                // blank set on Stopped, incoming text is replaced with an empty string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // keep the title cleared while stopped.
                            nowPlayingText = "";
                        }
                    }
                } else
                    nowPlayingText = getString(R.string.no_track);

                // update the name of the station or file that is playing.
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // display error as the track name.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // ServiceConnection callbacks

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef;
            // audioService is null-checked below before being used.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // The controls are updated first, then the playlists of activity and service are
            // reconciled.
            updateControls();
            logSeekBarState();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // blink the current time while paused.
                if (blinkHandler != null)
                    blinkHandler.start();
            }

            if (playlist != null && audioService != null) {
                // A non-empty service list that isSameAs this one replaces the activity's list, so
                // both refer to the same object. An empty or missing service list gets this
                // activity's list, and a different non-empty list stays with the service.
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        // use the service's copy of this playlist.
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(shouldRefreshCacheState());
                        shouldRefreshCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(shouldRefreshCacheState());
                }
                shouldRefreshCacheState();

                // automatically play the requested track.
                if (autoPlayTrack >= 0) {
                    // Same auto-play rule as refreshPlaylistAdapter; whichever of binding and
                    // loading finishes last starts the track and clears the request.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                } else if (startPlayOnLoad) {
                    // startPlayOnLoad starts track 0 here without the stopped-or-paused check made
                    // in refreshPlaylistAdapter.
                    playTrack(0);
                    startPlayOnLoad = false;
                }
            }
            // assign the shuffle and repeat mode buttons.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value, and bindRequested stays
            // true so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // Once connected, the service is told to use audio_cache.dat, then loadForMerge is
            // called with this screen's Audio113959_cache.dat before the playlist scan starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113959_cache.dat");
            startPlaylistCacheTask();
            shouldRefreshCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // pendingMetadata is dropped together with the cache connection.
            pendingMetadata = null;
            shouldRefreshCacheState();
        }
    };

    // blinks the current time while paused.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it; starting from false, the first
            // tick hides the time, the next shows it, and so on until stopTimeBlink forces it
            // visible.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar every second while playing.
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Reposts itself every 1000 ms while the service is playing; it stops once
                    // playback ends or onStop clears the seek bar.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio113959.this.updateProgressRunnable, 1000L);
                    return;
                }
                logSeekBarState();
            }
        }
    };

    private TrackInfoLoader pendingMetadata;

    /**
     * Starts at -1 and is passed to TrackLabels.getLabel when the share text falls back to a
     * label.
     */
    int selectedTrackIndex = -1;

    // service bindings.
    private AudioService audioService;

    // tracking variables.
    private boolean bindRequested = false;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * bindRequested is true from a bind call until onStop.
     */
    private boolean serviceBound = false;
    /**
     * Default play mode read in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;

    /**
     * Set by the cache connection callbacks and cleared in onStop.
     */
    private boolean cacheServiceBound;

    /**
     * The running cache scan, replaced by startPlaylistCacheTask and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown in the RecyclerView; after onServiceConnected it can be the same object the
     * service plays.
     */
    private Playlist playlist;

    /**
     * When true, track 0 starts once both playlist and service are available.
     */
    private boolean startPlayOnLoad;

    /**
     * Index from the AutoPlayTrack intent extra; -1 when absent or already used.
     */
    private int autoPlayTrack = -1;

    /**
     * Views looked up on first use and cached.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Null when the refresh item was removed or the menu is not built yet; startRefreshing then
     * only records the request.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the options menu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True when a refresh progress should start once the menu item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the playlist comes from the manager rather than straight from resources; it decides
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True while the activity is kept across a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private Toast toast = null;

    /**
     * -1 means no sound request is pending; pendingRequestCode holds the group (1 to 3) and
     * pendingItemId the row.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    // Colors

    private int primaryColor = -536870913;
    /**
     * Replaced in applyControlColors by the primary color, then by the theme's inactive color when
     * a toolbar theme is set.
     */
    private int secondaryColor = -536870913;

    // Share

    private boolean shareAllowed = true;
    /**
     * shareMenuVisible controls the share item in the options menu, while shareAllowed gates the
     * share entry in the row context menu.
     */
    private boolean shareMenuVisible = true;

    // Ringtone, alarm, notification sound

    private boolean ringtoneAllowed = false;
    /**
     * All three start false, so the sound entries are not added to row menus and their handlers
     * return early.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Blink phase read and flipped by each BlinkTimer tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so its posts run on the main thread; showTrackInfo
     * posts through it so its dialog work runs there whichever thread calls it.
     */
    private final Handler uiHandler = new Handler();

    // true if the url differs from the last one without valid metadata.
    private boolean isNewMetadataUrl(String url) {
        // A null url never counts as new.
        return url != null && !url.equals(lastInvalidHtml);
    }

    // Track info

    AudioItem pendingAudioItem;
    /**
     * The running track-info task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile makes a write from any thread visible to the next read in isNewMetadataUrl; it is
     * saved and restored under "LastBad7Html".
     */
    volatile String lastInvalidHtml;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int SHOW_TRACK_INFO_DLG_ID = 2;
    private static final int GET_TRACK_INFO_DLG_ID = 3;

    /**
     * Inflated with the info dialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the info dialog should be open; its OK button and cancel set it false.
     */
    boolean showingTrackInfo;

    /**
     * Info dialog contents, set by showTrackInfo and kept through saved state so onPrepareDialog
     * can fill a recreated dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Takes a fetch result, clears the pending fields at once, then on the main thread removes the
     * progress dialog, fills the track-info fields and shows the info dialog. Artist, album and
     * year are always set empty here, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata trackResult) {
        pendingTask = null;
        pendingAudioItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DLG_ID);

                    // trackResult is compared with ShoutcastMetadata.empty() by reference, so only
                    // that exact object counts as no result.
                    if (trackResult != null && trackResult != ShoutcastMetadata.empty()) {
                        String br = System.getProperty("line.separator");

                        // Example: item title "T" and song title "S" give "T", two line
                        // separators, then "S"; an empty song title leaves just "T".
                        if (trackResult.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + br + br + trackResult.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Five lines joined by the system line separator: online or offline status
                        // (non-zero status picks online), current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + br +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {

                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the dialog from the fields.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DLG_ID);

                    // The Analytics label depends on whether the item's uri differs from
                    // lastInvalidHtml.
                    if (isNewMetadataUrl(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DLG_ID:
                // Inflated without a parent because the dialog takes it as its content view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            case GET_TRACK_INFO_DLG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(GET_TRACK_INFO_DLG_ID);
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
        if (id == SHOW_TRACK_INFO_DLG_ID) {
            // Each section appears only when its text is non-empty, otherwise its heading, line
            // and text are gone; a missing title shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored in a post so it runs after the dialog has been
                        // laid out; without description text no restore happens.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == GET_TRACK_INFO_DLG_ID) {
            // Starts the fetch for pendingAudioItem by its kind: a live stream gets a
            // MetadataFetchTask, an asset an AssetInfoTask, anything else a RemoteInfoTask. With
            // no pending item a failure task is posted and recorded in Analytics.
            final AudioItem audioItem = this.pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // fetch the stream metadata unless this url failed last time.
                    if (isNewMetadataUrl(audioItem.uri)) {
                        // A live-stream uri equal to lastInvalidHtml is not fetched again; the
                        // dialog opens at once with empty metadata.
                        this.pendingAudioItem = audioItem;
                        TrackInfoLoader.ResultListener metadataListener = new Audio113959TrackDownloadListener(this, audioItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingAudioItem = audioItem;
                MetadataCallback infoListener = new Audio113959TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    pendingTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingAudioItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Audio113959TrackInfoErrorTask(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched by uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (uiHandler != null) {
                uiHandler.post(new Audio113959TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }
}
