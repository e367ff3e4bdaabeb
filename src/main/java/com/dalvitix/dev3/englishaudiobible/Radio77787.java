/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and cached files through an AudioCacheService that is both started
 * and bound. The playlist is either built directly from four parallel resource arrays, or, when it
 * is expandable, loaded or expanded by the Radio77787_PlaylistManager service. That service
 * answers with local broadcasts, and PlaylistManagerReceiver handles them by swapping in the new
 * playlist and syncing it with the audio service. onStart binds the services and registers the
 * receivers; onStop saves the playlist, cancels the cache pass, unbinds and unregisters. A
 * per-track context menu offers an info dialog that is fetched in the background, cache actions,
 * sharing, and setting a track as a system sound after a two-step permission flow.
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
 * Implements the adapter's click and menu listener interfaces, so that row taps and long-press
 * menus built by PlaylistAdapter come back into this activity.
 */
public class Radio77787 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {
    @Override
    protected final boolean isHelperEnabled() { return Radio77787.settingsHelper.isEnabled(this, "none"); }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio77787_activity_title);
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper settingsHelper = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Radio77787_activity_title);

        // Inflate the player controls; hide the stub if that fails.
        ViewStub stub = findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout file
        // rather than overwriting it. If inflation returns null, the stub is hidden so it takes no
        // space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields may already have been filled, for example by updatePlayPauseButtons,
        // so each one is looked up only when still null. Only buttons that are actually found get
        // this activity as their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView for the playlist
        recyclerView = findViewById(R.id.recycler);
        // Row content changes do not resize the RecyclerView, which lets it skip a full relayout
        // when the adapter reports changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingInfo = false;
        // These keys mirror the ones written in onSaveInstanceState. A non-null GettingTrackInfo
        // item means an info fetch was in progress when the activity was torn down; gettingInfo
        // records this for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view right away, because service
            // broadcasts may not arrive again until the state changes.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch intent may ask for a track to be played right away.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A track index given here is consumed once the
            // service connection or the playlist adapter is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading, a fresh request is not sent here, because its
        // finishing broadcast delivers the playlist.
        if (!Radio77787_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio77787_track_types,
                    R.array.Radio77787_track_files);

            if (playlistExpandable) {
                // If this fails to load, the "PLAYLIST_NOT_LOADED" broadcast
                // triggers the expand.
                needRefreshAction = true;
                // The max age passed to the manager is 24*60*60*1000 = 86,400,000 ms, one day, in
                // the normal case. It is 0 while the track info dialog is showing or being
                // fetched.
                loadPlaylist( ( ! (showingTrackInfo || gettingInfo) ? 24*60*60*1000 : 0));
            } else {
                // Non-expandable playlists are built in place from the files, titles, descriptions
                // and types arrays. The path and id set here are the same ones expandPlaylist
                // sets, so both routes give playlists with the same id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio77787/radio_playlist_254216_214224_77787";
                Playlist.PlaylistExpander tracksBuilder = builder
                        .addTracks(
                                this,
                                R.array.Radio77787_track_files,
                                R.array.Radio77787_track_titles,
                                R.array.Radio77787_track_descriptions,
                                R.array.Radio77787_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Installs or updates the adapter, starts a cache pass, restores the saved scroll
                // position and handles any pending autoplay.
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is still active; we will receive a broadcast
            // if there is a new playlist for us when it is done.
            if( savedInstanceState == null ) {
                // Only on a fresh start is the expandable flag computed here. After recreation,
                // the values restored from the bundle stand.
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio77787_track_types,
                        R.array.Radio77787_track_files);
                needRefreshAction = playlistExpandable;
            }
            // setRefreshPending shows the refresh progress if the menu item already exists;
            // otherwise it records the request for onCreateOptionsMenu.
            if( Radio77787_PlaylistManager.isExpanding( this ) ) {
                setRefreshPending();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Remember the display rotation, if we can get it.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells updateToolbarColors to take the tint from the toolbar theme's text color.
        updateToolbarColors(-1);
    }

    /**
     * Both colors start from the same fixed ARGB int and are replaced by the first
     * updateToolbarColors call. They stay unchanged if the toolbar theme attribute is absent.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The color argument is either -1, meaning read the primary color from the toolbar theme, or
     * an explicit ARGB value. The primary color tints the play, pause and stop drawables with
     * SRC_IN, which keeps each icon's shape and replaces its color, and it also colors the title
     * and time texts. The secondary color is derived from the primary color through the theme's
     * inactive color. With no toolbar theme and color -1, the previous primary color is kept.
     */
    private void updateToolbarColors(int color) {
        // Primary color: taken from the toolbar theme when none is passed in.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.primaryColor = color;
        }

        // Secondary color is derived from the primary color and the toolbar theme.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        ImageView btnPlay = findViewById(R.id.play);
        if (btnPlay != null) {
            btnPlay.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnPause = findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTrackTitle = findViewById(R.id.track_title);
        if (tvTrackTitle != null) {
            tvTrackTitle.setTextColor(this.primaryColor);
        }

        TextView tvTime = findViewById(R.id.time_current);
        if (tvTime != null) {
            tvTime.setTextColor(this.primaryColor);
        }

        ImageView btnStop = findViewById(R.id.stop);
        if (btnStop != null) {
            btnStop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private int toolbarColor;

    /**
     * The primary color, when not -1, becomes the background of the controls bar. The secondary
     * color is then used as the tint for the icons and texts on it; if that is -1, the tint falls
     * back to the theme text color. For example, applyColors(blue, -1) paints the bar blue and the
     * icons in the toolbar theme's text color.
     */
    @Override
    protected final void applyColors(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout llControls = findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }
        updateToolbarColors(secondaryColor);
    }

    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on each start, so a change made in preferences while the activity was stopped
        // takes effect.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService so that player state changes can be shown.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // The cache connection is bound on every start without a guard. onStop always unbinds it,
        // so binds and unbinds stay paired one to one.
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // Create listeners for local broadcasts from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        // See if the user set a ringtone:
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // See if the PlaylistManager is done expanding, loading or saving the playlist:
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Update the "Now Playing" display.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. If the manager holds an expanded
        // playlist it is expanded again; a saved one is reloaded with the one-day max age. Any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio77787_PlaylistManager.getStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = ( 24*60*60*1000 );
                loadPlaylist(maxAge);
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

        // Stores the scroll position and playback state each time the activity leaves the
        // foreground, so refreshPlaylistAdapter can scroll back to the same row later.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is still saving, so two saves of the same file do
        // not overlap.
        if (playlistExpandable) {
            if (!Radio77787_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        // The pass uses the service references that are about to be unbound. cancel(true)
        // interrupts it, and its loops stop at their next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested also covers a bind whose connection callback has not arrived yet, which
        // still needs an unbind. unbindService throws if the connection was never bound, which is
        // why this is guarded.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unconditional, to match the unconditional bindService in onStart.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister our broadcast receiver:
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister our broadcast receiver:
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister PlaylistManager receiver:
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Drop view references so they are looked up again later.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears the pending flag, so a later start does not
        // resume an old spinner.
        clearRefreshPending();
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled so its callback cannot post a dialog to a destroyed
        // activity. The blink timer is stopped so it no longer toggles the time view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    // Set while the activity is being recreated for a configuration change.
    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key here is read back in onCreate. GettingTrackInfo is written only when a fetch
        // is in progress, so its absence restores as null. The dialog's scroll offset is captured
        // only while the dialog is showing; otherwise the key is absent and onCreate reads its
        // default of 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing for this activity.
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // We restore the refresh action in onCreate().
        // we restore track info in onPrepareDialog().
    }

    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * State of the track info dialog. showTrackInfo fills these fields, onPrepareDialog(2) draws
     * them, and they survive recreation through the instance-state bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared when the
     * result or a cancel arrives, and saved so the progress dialog can restart the fetch after
     * recreation.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private AudioService audioService;
    /**
     * serviceRef.get() may yield null, so every use below checks audioService first.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is expected to be a ServiceBinder. serviceBound is set even if the
            // reference yields null, so onStop still unbinds.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            usesTimeDisplay();
            updateNowPlaying();

            // If the service is paused on this playlist, the elapsed time starts blinking, as it
            // does for a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // If the service has no playlist yet, give it ours; if it already
            // holds the same playlist, take its copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist. If the service holds the same playlist,
                // this activity adopts the service's instance so that its current index and state
                // are the ones shown. A different playlist in the service is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(usesAudioCache());
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(usesAudioCache());
                        usesAudioCache();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                usesAudioCache();

                // An autoplay track starts only if the service is stopped, or paused on another
                // playlist. Either way the request is consumed, so a later reconnect does not
                // replay it. Without a specific track, a pending autoplay starts track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected first and this playlist's own cache file is loaded
            // for merging, and only then does the sync pass start, so the pass sees the selected
            // cache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Radio77787_cache.dat");
            startCacheSyncTask();
            usesAudioCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceSession = null;
            usesAudioCache();
        }
    };


    private TrackInfoLoader cacheServiceSession;

    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * A background pass over the playlist that reconciles each cache entry with the file on disk
     * and, when the audio service is known, with the playback state. It returns a Boolean that is
     * true when any entry changed, and onPostExecute then redraws the list. The radio field must
     * be set before execute, as startCacheSyncTask does.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio77787 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listChanged = false;

            if (radio.playlist != null &&  radio.audioCacheService != null) {
                boolean keepAudioFiles = CacheSettings.isCacheEnabled();
                boolean autoDownloadNext = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the pass also updates the playing, streaming and
                // paused states. Without it, the later loop does only the file reconciliation.
                if (radio.audioService != null) {
                    // currentItem is AudioItem.empty() when the service plays another playlist.
                    // isSameAs is expected to match no item in that case.
                    boolean thisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            // Unpin pinned items whose file is gone (or that should not be kept),
                            // and re-pin or reset downloaded items depending on their file.
                            if (radio.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only when caching is enabled, its
                                // file name is non-empty, and the resolved file exists. For
                                // example, with caching turned off, keepAudioFiles is false, unpin
                                // stays true, and the entry is taken out of the cache.
                                if (cacheItem.cached) {
                                    boolean unpin = true;
                                    if (keepAudioFiles) {
                                        if (radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String resolvedPath = radio.audioCacheService.getPath(url);
                                            File fileObj = new File(resolvedPath);
                                            unpin = !fileObj.exists();
                                        }
                                    }
                                    if (unpin) {
                                        radio.audioCacheService.setInCache(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean unlink = true;
                                    if (keepAudioFiles) {
                                        if (radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String resolvedPath = radio.audioCacheService.getPath(url);
                                            File fileObj = new File(resolvedPath);
                                            unlink = !fileObj.exists();
                                        }
                                    }
                                    if (unlink) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.audioCacheService.setInCache(url, true);
                                    }
                                    listChanged = true;
                                }

                                // Start queued downloads of cacheable, non-live items and
                                // stop items that are no longer the playing track.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is
                                // enabled, and never for live streams or items that cannot be
                                // downloaded.
                                if (autoDownloadNext && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!thisPlaylist || !currentTrack) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // Runs after the cache checks, so the state set here wins for the
                            // current track. A playing track becomes STREAMING or PLAYING
                            // depending on the service, and a paused one becomes PAUSED. A stopped
                            // service leaves the entry unchanged.
                            if (thisPlaylist && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean unpin = true;
                                    if (keepAudioFiles) {
                                        if (radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String resolvedPath = radio.audioCacheService.getPath(url);
                                            File fileObj = new File(resolvedPath);
                                            unpin = !fileObj.exists();
                                        }
                                    }
                                    if (unpin) {
                                        radio.audioCacheService.setInCache(url, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean unlink = true;
                                    if (keepAudioFiles) {
                                        if (radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String resolvedPath = radio.audioCacheService.getPath(url);
                                            File fileObj = new File(resolvedPath);
                                            unlink = !fileObj.exists();
                                        }
                                    }
                                    if (unlink) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    } else {
                                        radio.audioCacheService.setInCache(url, true);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute unboxes it.
            return listChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                // Update the adapter if any items changed:
                if (changed) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts a pass over the playlist's cache entries, in place of one still running, once the
     * cache service is bound.
     */
    private void startCacheSyncTask() {
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            // An AsyncTask can be executed only once, so each pass needs a new instance.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = this;
            cacheSyncTask.execute();
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These switches gate both the context menu entries and their handlers in
     * onContextItemSelected. Only sharing is on here.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    private Toast toast = null;
    /**
     * Stays -1 here. It is used only as the fallback argument to TrackLabels.getLabel when a share
     * text comes out empty.
     */
    int currentTrackIndex = -1;

    /**
     * Publishes an empty playlist carrying the same path, modes and id through setCurrentPlaylist,
     * then starts EXPAND with the resource ids of the four track arrays, the playlist file name
     * and SAVE_AFTER_EXPANDING. Publishing comes before startService so the manager has the
     * playlist when the intent arrives. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast. setRefreshPending shows progress until clearRefreshPending runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio77787_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio77787/radio_playlist_254216_214224_77787";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio77787_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio77787_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio77787_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio77787_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio77787_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Radio77787_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshPending();
    }

    /**
     * The adapter is created once and later only given the new playlist, which keeps its scroll
     * state. The saved listIndex from savePlaylistState is restored, with 0 when none was stored.
     * In the autoplay check, && binds tighter than ||, so playback starts when the service is
     * stopped, or when it is paused on a different playlist. Paused on this playlist, nothing
     * starts, but the request is still consumed.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio77787));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSyncTask();
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // RecyclerView.NO_POSITION is -1, so a tap on a row that is being removed is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getString(R.string.Radio77787_activity_title);
        Analytics.trackEvent("Radio", "Play", "Radio77787");
    }

    /**
     * The playlist's current index moves even when the service is not bound. The service is given
     * this playlist, with auto-resume off, before the play action is started with TRACK_INDEX.
     * trackTitleView is nulled because updateNowPlaying rewrites the title only while that field
     * is null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {

            if (audioService != null) {

                // Setup the playlist and player type:
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // Start the service with the target index.
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                startService(audioIntent);

                trackTitleView = null;

                // Rebind if needed
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    protected boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private boolean startProgressWhenReady;

    /**
     * REPEAT_MODE and PLAYLIST_MODE are stored as enum names in this shared file. commit writes
     * synchronously.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The repeat mode is applied to the service, to the local playlist and to preferences in turn.
     * A toast is shown only when text is given; the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPrefs = getPlayerPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The playlist held by the service may be the same object as the local one, and setting the
     * mode on both covers the case where they differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences sharedPrefs = getPlayerPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Freshly loaded and expanded playlists take their repeat mode from here, which gives OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private int displayRotation = -1;

    /**
     * The first fully visible row is saved. NO_POSITION, for instance on an empty list, becomes 0.
     * The values go to this activity's private preferences; listIndex is read back in
     * refreshPlaylistAdapter. The player state and current track are written only when a playlist
     * exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the current scroll metrics:
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == RecyclerView.NO_POSITION) {
                viewIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if( playlist != null ) {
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
        // This can get called multiple times, so don't assume that we only get called once.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show or remove the "Share" action item.
        if (shareMenuVisible) {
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

        // Get or remove the "Refresh" action item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                setRefreshPending();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch( item.getItemId() ) {
            case R.id.refresh:
            {
                // Save our list state and refresh the playlist:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getString(R.string.Radio77787_activity_title);
                Analytics.trackEvent( "Radio", "Refresh", "Radio77787" );
                Analytics.trackEvent( "Radio", "Refresh", null );

                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // With no playlist, handled stays false and the superclass gets the item.
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // handled is left false, so these items are also passed on to the superclass after the
            // mode is set.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.share:
            {
                // Get the title of the current track
                String currentTrack = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackName = audioService.getNowPlayingText();
                    if (currentTrackName != null && currentTrackName.length() > 0) {
                        if( !currentTrackName.equals( getString(R.string.no_track) ) ) {
                            currentTrack = getString(R.string.listening_to, currentTrackName);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrack = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString( R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                // Create the share intent and start the share activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * UI updates from service broadcasts are applied only when this returns true, meaning the
     * service is bound and holds a playlist that isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return ( audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) );
    }

    private TextView trackTitleView;

    /**
     * Group ids choose the action and item ids carry the track index. The ringtone, notification
     * and alarm groups (1, 2, 3) double as permission request codes in
     * checkStoragePermissionThenSet and onRequestPermissionsResult.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_PLAY_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_ONLY_MENU_GROUP_ID = 12;
    private static final int KEEP_TRACK_MENU_GROUP_ID = 13;
    private static final int PLAY_TRACK_MENU_GROUP_ID = 14;
    private static final int RESUME_TRACK_MENU_GROUP_ID = 15;
    private static final int PAUSE_TRACK_MENU_GROUP_ID = 16;
    private static final int STOP_TRACK_MENU_GROUP_ID = 17;
    private static final int RESTART_TRACK_MENU_GROUP_ID = 18;
    private static final int DELETE_TRACK_MENU_GROUP_ID = 19;

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int index) {
        // For an invalid index the menu stays empty. Each added item uses the track index as its
        // id, so onContextItemSelected recovers the track from getItemId.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Identify the selected track, if any:
            AudioItem selectedTrack = playlist.getItem(index);

            if (selectedTrack != null) {
                menu.setHeaderTitle(selectedTrack.title);
                menu.add(TRACK_INFO_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add any available menu items:
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument is true only when the row is the current track of the playlist the
            // service is playing.
            PlaylistAdapter.addCacheMenuItems(menu, index, selectedTrack, audioCacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(index));
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position from onCreateTrackContextMenu. Every group handled
        // here returns true, even when its preconditions fail and nothing is done.
        int selectedPosition = item.getItemId();
        if (selectedPosition != -1) {
            int selectedGroup = item.getGroupId();
            switch (selectedGroup) {
                case TRACK_INFO_MENU_GROUP_ID:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog(3) reads it to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs write-settings access first. Without it the
                        // user is sent to the system settings screen, and onActivityResult
                        // continues with the storage permission step.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(RINGTONE_MENU_GROUP, selectedPosition);
                        } else {
                            requestWriteSettingsPermission( RINGTONE_MENU_GROUP, selectedPosition );
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(NOTIFICATION_MENU_GROUP, selectedPosition);
                        } else {
                            requestWriteSettingsPermission( NOTIFICATION_MENU_GROUP, selectedPosition );
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(ALARM_MENU_GROUP, selectedPosition);
                        } else {
                            requestWriteSettingsPermission( ALARM_MENU_GROUP, selectedPosition );
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(selectedPosition);
                            if (selectedItem != null) {
                                String shareText = buildNowPlayingText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString( R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                // This group calls cancelDownload on the selected track's uri.
                case KEEP_TRACK_MENU_GROUP_ID:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(selectedPosition);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload( selectedItem.uri );
                            }
                        }
                    }
                    break;
                case DELETE_TRACK_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null) {
                            // When the cache service is not bound, the delete is sent as a DELETE
                            // intent with the uri, and the service is started for it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case STOP_TRACK_MENU_GROUP_ID:
                    // Stop and pause act only when the row is the current track of the playlist
                    // the service holds. They are sent as service actions after auto-resume is
                    // turned off.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case PAUSE_TRACK_MENU_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case RESTART_TRACK_MENU_GROUP_ID:
                    // For the current track, the player seeks to 0 and the stored progress is
                    // zeroed. For any other track only the stored progress is zeroed, which needs
                    // the cache service. If neither applies, started stays false and the list is
                    // not redrawn.
                    if (audioService != null && playlist != null) {
                        boolean started = true;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedPosition), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedPosition), 0);
                            } else {
                                started = false;
                            }
                        }
                        if (started) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case PLAY_TRACK_MENU_GROUP_ID:
                {
                    playTrackAt(selectedPosition);

                    getEventName();
                    getString(R.string.Radio77787_activity_title);
                    Analytics.trackEvent("Radio", "Play", "Radio77787");
                    break;
                }
                case RESUME_TRACK_MENU_GROUP_ID:
                {
                    playTrackAt(selectedPosition);

                    getEventName();
                    getString(R.string.Radio77787_activity_title);
                    Analytics.trackEvent("Radio", "Play", "Radio77787");
                    break;
                }
                case DOWNLOAD_ONLY_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        // Live streams and items that cannot be downloaded are skipped. When the
                        // cache service is unbound, the download is requested through a started
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case DOWNLOAD_PLAY_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            PendingIntent playItIntent;
                            // PendingIntent.getService without FLAG_UPDATE_CURRENT returns an existing
                            // PendingIntent when the request code and intent match, and extras do
                            // not count in that match. A fresh request code per call keeps each
                            // track's play intent, and its load intent below, from reusing an
                            // earlier one's extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String pageTitle = selectedItem.title;
                            // The play intent targets AudioService with this track index and the
                            // same player type. It also carries the playlist id, the manager's
                            // action prefix, the title when non-empty, and a nested PendingIntent
                            // that loads the saved playlist file, so playback can start from the
                            // file even if this activity is gone.
                            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", selectedPosition);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Radio77787_PlaylistManager.getActionPrefix());
                            if( pageTitle != null && ( ! pageTitle.isEmpty() ) ) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", pageTitle);
                            }

                            Intent loadIntent = Radio77787_PlaylistManager.createLoadIntent(
                                    this,
                                    "Radio77787_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // From API 31 on, a PendingIntent must say whether it is mutable;
                            // these are not.
                            playItIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (playItIntent != null) {
                                if (audioCacheService != null) {
                                    // The PendingIntent goes to the cache service together with
                                    // the uri. When the service is unbound, the same values are
                                    // sent through a DOWNLOAD intent with AUTOPLAY set to true.
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playItIntent);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playItIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getString(R.string.Radio77787_activity_title);
                                Analytics.trackEvent("Radio", "Play", "Radio77787");

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The group and track are stored first, because a permission result or the rationale dialog
     * finishes later and reads them back. When the permission is missing, either a rationale
     * dialog is shown first or the request is made directly, with the menu group as the request
     * code. When it is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void checkStoragePermissionThenSet(int menuGroup, int menuId) {
        pendingPermissionGroup = menuGroup;
        pendingPermissionTrack = menuId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString( R.string.file_save_permission_request);
                DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both dialog buttons. Only the positive button
                        // asks for the permission; anything else drops the pending request.
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(
                                        Radio77787.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }

                            default:
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showPermissionDialog( message, action, cancel );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        menuGroup);
            }
        } else {
            switch(menuGroup) {
                case RINGTONE_MENU_GROUP:
                    setAsSound(menuId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP:
                    setAsSound(menuId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP:
                    setAsSound(menuId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showPermissionDialog( String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancel ) {
        // The OK and Cancel buttons share one click listener, and dismissing the dialog goes to
        // the cancel listener, so every way out is handled by the caller's listeners.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancel)
                .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The request code is the menu group passed to requestPermissions. A grant sets the sound
        // for the stored track. The pending values are cleared afterwards in every case, the
        // default one included.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_MENU_GROUP:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_MENU_GROUP:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The positive button opens the system write-settings screen for this app's package, with
     * request code 50. onActivityResult checks again when that screen returns.
     */
    private void requestWriteSettingsPermission(final int menuGroup, int menuId) {
        pendingPermissionGroup = menuGroup;
        pendingPermissionTrack = menuId;

        String message = getString( R.string.write_settings_permission_request);
        DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, RESULT_CODE_WRITE_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    default:
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        };
        showPermissionDialog( message, action, cancel );
    }

    private static final int RESULT_CODE_WRITE_PERMISSION = 50;

    /**
     * Before API 23 (M), write access is treated as granted; from M on, it is checked through
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    TrackInfoTask trackInfoTask;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Can be reached from fetch callbacks, so all dialog work is posted to the handler. The task
     * and pending item are cleared first, so a cancel of the progress dialog no longer refers to
     * them. The runnable removes the progress dialog, fills the info fields, resets the scroll to
     * 0 and shows dialog 2. For example, item "Station" with song title "Tune" gives the title
     * "Station", two line separators, then "Tune".
     */
    private void showTrackInfo(final AudioItem selectedItem, final ShoutcastMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // `info` is compared by reference with ShoutcastMetadata.empty(); only a
                    // different object is treated as real metadata.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = selectedItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = selectedItem.title;
                        }

                        // The status line reads online when info.status is non-zero, and offline
                        // otherwise. Listener counts and bitrate follow, one per line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle  = selectedItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // On the live-stream path, lastBadHtml has already been updated by the fetch
                    // callback, so an empty result is reported as invalid here.
                    if (isNewHtml(selectedItem.uri)) {
                        Analytics.trackEvent("Radio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Radio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * The uri of the last live stream whose fetch returned ShoutcastMetadata.empty(), or "" after
     * a real result. It is saved across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Returns false for null, or for the remembered bad uri, so a stream that failed before is
     * shown without fetching again. For example, if lastBadHtml is "u1", then "u1" gives false and
     * "u2" gives true.
     */
    private boolean isNewHtml(String htmlPage) {
        return (htmlPage != null && !htmlPage.equals( lastBadHtml ));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 inflates a new trackInfoView each time it is created, and its OK button and
        // cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
        // Cancelling it stops the fetch and removes the dialog, so the next showDialog(3) creates
        // it again and its onPrepareDialog starts a new fetch.
        switch (id) {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog( 3 );
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is hidden when its string is null or empty, and shown with its text
        // otherwise. The title alone falls back to the track_has_no_title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleView = trackInfoView.findViewById( R.id.title_text );
                if (titleView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if (artistText != null) {
                        artistText.setVisibility( View.GONE );
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility( View.VISIBLE );
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if (albumText != null) {
                        albumText.setVisibility( View.GONE );
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility( View.VISIBLE );
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if (yearText != null) {
                        yearText.setVisibility( View.GONE );
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility( View.VISIBLE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility( View.GONE );
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility( View.GONE );
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility( View.VISIBLE );
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the dialog's layout has not run yet,
                            // and scrolling before layout has no effect.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem selectedItem = pendingItem;
            if (selectedItem != null) {
                // Live streams get stream metadata, unless their uri is the remembered bad one, in
                // which case the dialog is shown directly with empty metadata. Asset items are
                // read through an asset file descriptor, and any other item is fetched remotely.
                // All three routes end in showTrackInfo or in a posted error task.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewHtml( selectedItem.uri ) ) {
                        pendingItem = selectedItem;
                        TrackInfoLoader.ResultListener callback = new TrackInfoLoader.ResultListener() {
                            public void onResult(ShoutcastMetadata info) {
                                // An empty result remembers this uri. A real one resets the field
                                // to "", which forgets any earlier bad stream.
                                if (info == ShoutcastMetadata.empty()) {
                                    lastBadHtml = selectedItem.uri;
                                } else {
                                    lastBadHtml = "";
                                }
                                showTrackInfo(selectedItem, info);
                            }

                            // onResult follows every error, with empty().
                            public void onError(String url, int code) {
                            }
                        };
                        MetadataFetchTask newThread = new MetadataFetchTask(callback);
                        trackInfoTask = newThread;
                        newThread.execute(selectedItem.uri );
                    } else {
                        showTrackInfo(selectedItem, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingItem = selectedItem;
                    MetadataCallback callback = new Radio77787TrackInfoCallback(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask newThread = new AssetInfoTask(callback);
                        trackInfoTask = newThread;
                        try {
                            // The playlist folder, when non-empty, is prefixed to the asset path.
                            // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folderName = selectedItem.uri;
                            String folderToUse = playlist.folder;
                            if (folderToUse != null && !"".equals(folderToUse)) {
                                folderName = folderToUse + "/" + folderName;
                            }
                            newThread.execute(getAssets().openFd(folderName));
                        } catch (IOException e) {
                            // A missing asset clears the task and the pending item, so the
                            // activity is not left in a fetching state, and then posts the error
                            // task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio77787TrackInfoErrorTask(this, selectedItem));
                            }
                        }
                    } else {
                        RemoteInfoTask newThread = new RemoteInfoTask(callback);
                        trackInfoTask = newThread;
                        newThread.execute(selectedItem.uri);
                    }
                }
            } else {
                // Reached when the progress dialog is prepared without a pending item.
                if (handler != null) {
                    handler.post(new Radio77787TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues to the storage step only when access
        // is now granted and a request is still pending. Otherwise the pending request is dropped.
        if (requestCode == RESULT_CODE_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermissionThenSet(pendingPermissionGroup, pendingPermissionTrack);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // Without a TelephonyManager the ringtone option is allowed. It is refused only when the
        // phone type is PHONE_TYPE_NONE.
        boolean showRingtone = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            showRingtone = ( phoneType != TelephonyManager.PHONE_TYPE_NONE );
        }
        return showRingtone;
    }

    private void setAsSound(int selectedPosition, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Live streams are refused for every
        // sound type, and ringtones are refused on devices without phone service. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = (playlist != null && playlist.isValidIndex(selectedPosition) ?
                    playlist.getItem(selectedPosition) : null);
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                if (playlist != null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any other type. setAsSound is only reached with the
     * ringtone, notification and alarm types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                // Nothing to do.
            } else if( "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals( action ) ) {
                // Nothing to do.
            }
        }
    }

    /**
     * Artist, album and year that are present go in parentheses after the title, separated by
     * commas. For example, title "T" with artist "A" and album "B" gives "T (A, B)". A remote item
     * appends a space and its uri. Without a title, the uri alone is used. The result is always
     * wrapped in the listening_to string, with "" inside for a null item.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String text = "";
        if (selectedItem != null) {
            String itemTitle = selectedItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                text = itemTitle;
                if (selectedItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += selectedItem.uri;
                }
            } else {
                String url = selectedItem.uri;
                if (url != null && url.length() > 0) {
                    text = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Button Control Handling
    ///////////////////////////////////////////////////////////////////////////////////////

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    @Override
    public void onClick(View v) {
        if (v != null) {
            int buttonId = v.getId();
            // Play hands the local playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist.
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    getEventName();
                    getString(R.string.Radio77787_activity_title);
                    Analytics.trackEvent("Radio", "Play", "Radio77787");
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (buttonId == R.id.prev) {
                // When the service is playing this playlist, previous and next are sent to the
                // service. Otherwise only the local playlist's index moves and the list is
                // redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (buttonId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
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
                }
            }
        }
    }

    /**
     * Dispatches on the manager's broadcast action. The loaded and expanded cases take the
     * manager's current playlist, reset its repeat and shuffle modes, sync it with the service and
     * update the list. A not-loaded broadcast falls back to expanding the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            // updateService is decided before the playlist field is replaced, so it compares the
            // service with the playlist shown until now. A loaded playlist is also saved back
            // through the manager.
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio77787_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesSeekBar();
                    usesTimeDisplay();
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    usesAudioCache();
                }
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as the loaded case, except that there is no save here. The refresh progress
                // is cleared even when the manager returns no playlist.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio77787_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                clearRefreshPending();
                return;
            }
            // This condition holds exactly when the action is ERROR. Only ERROR_EXPANDING stops
            // the refresh progress; saving and loading errors change nothing.
            // PlaylistStatus.valueOf throws for a status string that matches no constant.
            if (!"com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            clearRefreshPending();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service holds an unrelated playlist, it is left untouched and nothing is handed
        // over. For the same playlist, the current index is carried over: the service's index is
        // kept when it still points at the playing item, and otherwise the item is searched in the
        // loaded list, first as an item and then by uri. For example, a playing uri "u" found at
        // position 4 makes 4 current. The service's playback state is then copied, and the
        // playlist is handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored whenever the service is playing some other playlist, so this
            // screen shows only its own playback.
            boolean ourPlaylist = isPlayingThisPlaylist();
            if (!ourPlaylist) {
                return;
            }

            // Changed state => update the play/pause button state
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.STATE" );
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra carries a PlaybackState name. After the case-specific updates,
                // every row is redrawn so the per-track state icons follow.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf( stateName );

                switch( playerState ) {
                    case Preparing: {
                        if( audioService != null ) {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up only here; elsewhere a null seekBar means only
                        // the time text is updated.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons( false );
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track title unless it already shows "no track".
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        usesSeekBar();
                        usesTimeDisplay();
                        updateNowPlaying();
                        updatePlayPauseButtons( true );
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons( false );
                        if (blinkHelper != null ) {
                            blinkHelper.start();
                        }
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }

            // A change of the elapsed time triggers a seekbar update.
            else if( "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals( action ) ) {
                // The SEEK_POSITION value drives both the seek bar and the time text.
                if (seekBar != null) {
                    int elapsedTime = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(elapsedTime);
                    setTimeText(TimeFormatter.format(elapsedTime));
                } else {
                    usesTimeDisplay();
                    int elapsedTime = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(elapsedTime));
                }
            }

            // If the audio service has updated the "now playing" text, we will update
            // our title bar.
            else if( "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                usesNowPlayingText();
                String nowPlaying = intent.getStringExtra( "com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT" );
                // An empty now-playing text shows the no_track string. A non-empty one that
                // arrives while the service is stopped blanks the title instead, unless the title
                // already shows no_track.
                boolean hasAudioTitle = ( nowPlaying != null && nowPlaying.length() != 0 );
                if( !hasAudioTitle ) {
                    nowPlaying = getString( R.string.no_track );
                } else {
                    if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if( "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals( action ) ) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Player UI Handling:
    ///////////////////////////////////////////////////////////////////////////////////////

    private TextView currentTimeView;
    private SeekBar seekBar;

    private String statusText;

    /**
     * statusText keeps the text on screen, for saving in the instance-state bundle. The view is
     * cached until onStop or playTrackAt nulls it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The title is written here only while trackTitleView is null, that is, after onStop or
     * playTrackAt, so titles set by broadcasts are not overwritten. A position of -1 shows "0:00".
     * While playing, the progress updater is scheduled 1000 ms later.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Re-posts itself every 1000 ms while the service is playing, using the seek bar if it exists
     * and the time view otherwise, and stops rescheduling once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if( audioService != null ) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress( currentPosition );
                        setTimeText( "0:00" );
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    usesTimeDisplay();
                    int currentPosition = audioService.getCurrentPosition();
                    if( currentPosition != -1 ) {
                        setTimeText( TimeFormatter.format(currentPosition) );
                    } else {
                        setTimeText( "0:00" );
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible. The Paused state
     * starts the timer; Preparing, Playing and Stopped stop it and force the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible;

    /**
     * Caches the time view on first use. A layout without it makes every call a no-op.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.action.LOAD",
                null, this, Radio77787_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Radio77787_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev3.englishaudiobible.Radio77787.PlaylistManager.action.SAVE", null,
                this, Radio77787_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Radio77787_playlist.json");
        // The playlist is published through setCurrentPlaylist, the same channel expandPlaylist
        // uses, before the SAVE intent is started.
        Radio77787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private MenuItem refreshMenuItem;

    /**
     * If the menu item exists, its action view is expanded to show progress. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu can apply it later; the flag also
     * survives recreation through the bundle.
     */
    private void setRefreshPending() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void clearRefreshPending() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button only while this playlist is playing.
        boolean hostPause = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hostPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hostPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queuing a series
     * of toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Fixed feature switches for this activity. usesAudioCache returning false is what the
     * connection code passes to setAutoResume.
     */
    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean usesTimeDisplay() {
        return true;
    }

    private static boolean usesNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    @Override
    protected final boolean isRootActivity() { return false; }

    @Override
    protected final String getActivityType() { return "Radio"; }
}
