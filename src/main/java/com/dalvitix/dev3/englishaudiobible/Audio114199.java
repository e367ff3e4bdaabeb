/*
 * Runs one audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and
 * passes play, pause, seek, shuffle and repeat requests to a bound AudioService, while a
 * separately started and bound AudioCacheService keeps track of downloads. onCreate sets up the
 * views and then either expands the playlist from resource arrays at once or asks
 * Audio114199_PlaylistManager to load a saved copy. onStart binds both services and registers
 * three local broadcast receivers, and onStop saves, unbinds and unregisters them again. Results
 * arrive asynchronously: manager broadcasts replace the playlist field, the service connection
 * swaps in the service's copy of the same playlist, and AudioServiceReceiver keeps the controls in
 * step with playback. Context-menu actions set sounds behind a write-settings and storage
 * permission chain, fetch track info into a managed dialog, and queue downloads, while
 * CacheStateSyncTask reconciles cache entries with files on disk in the background.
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
import android.graphics.Color;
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
 * The activity acts as its own click listener for the control buttons and as the row, row-menu and
 * context-menu listener that PlaylistAdapter and ContextMenuHelper call back into, so all user
 * input on this screen ends up in methods of this class.
 */
public class Audio114199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    //*****************************************************************************
    //** UI parameters
    //*****************************************************************************
        private LocalBroadcastManager broadcastManager;
        /**
         * Set when the refresh spinner is requested before the options menu exists;
         * onCreateOptionsMenu starts the spinner once the refresh item is found, and the flag is
         * saved in the instance bundle so a recreated activity keeps spinning.
         */
        private boolean startProgressWhenReady;
        /**
         * Controls whether the options menu keeps its refresh item; it is true for an expandable
         * playlist, which is the only kind the manager can reload, and it is saved across
         * recreation.
         */
        private boolean needRefresh;
        /**
         * The refresh menu item, kept so startRefreshing and stopRefreshing can expand and
         * collapse its action view; null while the menu is not built or has no refresh entry.
         */
        private MenuItem refreshItem;
        /**
         * When true, refreshPlaylistView and the player connection start track 0 once both the
         * playlist and the service are available, then clear the flag.
         */
        private boolean pendingAutoPlay;
        /**
         * Track index requested by the starting intent under "AutoPlayTrack"; -1 means none, and
         * it is reset to -1 after a single start attempt so a later refresh does not restart it.
         */
        private int autoPlayIndex = -1;
        /**
         * True between onRetainCustomNonConfigurationInstance and the next onPause, marking that
         * the current stop comes from a configuration change.
         */
        private boolean retainingInstance;
        /**
         * Display rotation read in onCreate; stays -1 if no default display is returned.
         */
        private int rotation = -1;

    //*****************************************************************************
    //** Track info dialog
    //*****************************************************************************
        private TextView trackTitleView;
        /**
         * True while the track info dialog (id 2) is on screen; saved in the bundle so a recreated
         * activity fills the dialog again, and cleared by its OK button or by cancelling it.
         */
        boolean showingTrackInfo;
        /**
         * Text fields shown in the track info dialog; onPrepareDialog hides each section whose
         * string is null or empty, and all of them round-trip through the instance bundle.
         */
        String trackTitle;
        String trackAlbum;
        String trackArtist;
        String trackYear;
        /**
         * Multi-line stream statistics text built in showTrackInfo; empty when no metadata was
         * fetched, which hides that section.
         */
        String trackShoutcast;
        /**
         * Description section of the info dialog, copied from the playlist item.
         */
        String trackDescription;
        /**
         * Inflated content of dialog 2, kept so onPrepareDialog can fill it and
         * onSaveInstanceState can read its scroll position.
         */
        private View trackInfoView;
        /**
         * Vertical scroll offset of the info dialog, restored by a posted scrollTo after the text
         * is set; reset to 0 whenever new info is shown.
         */
        int trackInfoScrollY;
        /**
         * A stream URL equal to this value skips the metadata fetch in onPrepareDialog and is
         * reported as invalid in analytics; volatile makes a write from a background thread
         * visible to the UI thread.
         */
        volatile String lastBadInfoUrl;
        /**
         * Item whose info is being fetched while the progress dialog (id 3) is up; a non-null
         * value restored from the bundle makes onCreate load the playlist with a maximum age of 0.
         */
        AudioItem pendingItem;
        /**
         * Running info fetch task, cancelled from onDestroy and from the progress dialog's cancel
         * listener; showTrackInfo clears it when results arrive.
         */
        TrackInfoTask infoTask;

    //*****************************************************************************
    //** Player parameters and connections
    //*****************************************************************************
        private boolean serviceBound;
        /**
         * Set from the binder in onServiceConnected and nulled only in onDestroy, so it can still
         * hold a reference after the connection drops.
         */
        private AudioService audioService;
        /**
         * Set as soon as bindService is called, before the connection arrives; with serviceBound
         * it keeps onStart from binding twice and lets onStop unbind a pending bind.
         */
        private boolean bindRequested;
        /**
         * The playlist this screen shows; after the player connects it may become the very object
         * the service holds, so changes to it also change the service's copy.
         */
        private Playlist playlist;
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView totalTimeView;
        /**
         * Last text put in the track title view; saved in the bundle and compared against the
         * no_track string to decide whether status updates overwrite it.
         */
        private String statusText;
        private ImageButton playButton;
        private ImageButton pauseButton;

    //*****************************************************************************
    //** Player event handling
    //*****************************************************************************
        private SetRingtoneReceiver ringtoneReceiver;
        /**
         * Receivers are non-null exactly while they are registered with the local broadcast
         * manager; onStart registers each only when null and onStop unregisters and nulls them.
         */
        private PlaylistManagerReceiver playlistReceiver;
        private AudioServiceReceiver audioServiceReceiver;

    //*****************************************************************************
    //** List layout and adapter
    //*****************************************************************************
        protected RecyclerView recycler;
        /**
         * Also read by savePlaybackPosition for the first fully visible row and by
         * refreshPlaylistView to scroll back to it.
         */
        protected LinearLayoutManager layoutManager;

    //*****************************************************************************
    //** Menu selection
    //*****************************************************************************
    int selectedIndex = -1;
    /**
     * Feature switches for the context menu; with these defaults the ringtone, notification and
     * alarm entries are not added while share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    //*****************************************************************************
    //** User permissions
    //*****************************************************************************
    private int pendingPermissionType = -1;
    /**
     * Type and track remembered while a permission request is pending, since the answers arrive in
     * separate callbacks; type 1, 2 or 3 means ringtone, notification or alarm and doubles as the
     * permission request code, and -1 means nothing pending.
     */
    private int pendingTrackIndex = -1;

    //*****************************************************************************
    //** Audio cache service
    //*****************************************************************************
        private AudioCacheService cacheService;
        /**
         * Only one cache scan runs at a time: startPlaylistCacheTask cancels this task before
         * replacing it, and onStop cancels it before the cache service is unbound.
         */
        private CacheStateSyncTask cacheSyncTask;
        private boolean cacheBound;
        /**
         * Nulled when the cache service disconnects.
         */
        private TrackInfoLoader cacheListener;

    //*****************************************************************************
    //** Playlist state
    //*****************************************************************************
        private boolean playlistExpandable;

    //*****************************************************************************
    //** Color parameters
    //*****************************************************************************
        private int controlsColor;
        /**
         * A single Toast reused by showToast so a new message replaces the text of the one showing
         * instead of queuing another.
         */
        private Toast toast = null;
        /**
         * Defaults until applyThemeColors derives both colors from the toolbar theme or from a
         * color passed in.
         */
        private int activeColor = 0xdfffffff;
        private int inactiveColor = 0xdfffffff;


    //*****************************************************************************
    //** Activity lifecycle and connection
    //*****************************************************************************
        private static boolean firstLaunch = true;
        /**
         * Re-read from PodcastPreferences on every onStart.
         */
        private PlayerType playerType = PlayerType.STREAM;


    //*****************************************************************************
    //** Blinker
    //*****************************************************************************
        private boolean blinkVisible = false;
        /**
         * Created while the activity is constructed on the main thread, so runnables posted to it
         * run on the UI thread; showTrackInfo relies on this to touch views from a background
         * callback.
         */
        private final Handler handler = new Handler();
        /**
         * Each tick flips the current-time label between visible and invisible, so the time blinks
         * while playback is paused; the timing lives in BlinkTimer, and startTimeBlink stops it
         * and leaves the label visible.
         */
        private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // The label is looked up lazily by setCurrentTimeText, so it may still be null
                // before the first time update.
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
         * Polls the service's position to move the seek bar and time label; it reposts itself
         * after 1000 ms only while the service reports playing, so pausing or stopping ends the
         * loop on its next run.
         */
        private Runnable progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getCurrentPosition();
                        // -1 means the service has no position to report, so the label falls back
                        // to "0:00".
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * The base class calls this to decide whether the shared helper is active for this screen.
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return helper.isEnabled(this, "none");
    }

    //*****************************************************************************
    //** Playlist binding
    //*****************************************************************************
        @Override
        public final String[] getActivityClasses()
        {
            // The list of activity classes comes from a string-array resource rather than code.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

    //*****************************************************************************
    //** Title binding
    //*****************************************************************************
        @Override
        protected final String getActivityTitle()
        {
            return getString(R.string.Audio114199_activity_title);
        }

    //*****************************************************************************
    //** Content view binding
    //*****************************************************************************
        @Override
        protected final void setContentLayout()
        {
            // Called by the base class to inflate audio_main before onCreate looks up any of its
            // views.
            setContentView(R.layout.audio_main);
        }

    //*****************************************************************************
    //** Lifecycle
    //*****************************************************************************
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

    //*****************************************************************************
    //** Framework setup
    //*****************************************************************************
            broadcastManager = LocalBroadcastManager.getInstance(this);

            // Title is set from the same string resource that getActivityTitle returns.
            setActivityTitle(R.string.Audio114199_activity_title);

    //*****************************************************************************
    //** UI setup
    //*****************************************************************************
            //** Use ViewStub to allow re-use of UI across activities
            final ViewStub ctl = (ViewStub)findViewById(R.id.music_controls);
            // A ViewStub is only found before it is inflated, because inflation replaces it in the
            // hierarchy; the null check covers layouts that have no stub.
            if (ctl != null) {
                ctl.setLayoutResource(R.layout.music_controls); // Set child layout ID.
                // With NO_ID the inflated controls keep the id from their own layout instead of
                // taking the stub's id.
                ctl.setInflatedId(View.NO_ID);
                View contentView = ctl.inflate();
                if (contentView == null) {
                    ctl.setVisibility(View.GONE);
                }
            }

            // The buttons are cached fields so updatePlayPauseButtons can switch their visibility
            // later without searching again.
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

            // Later methods such as playTrack and updatePlayerControls call recycler.getAdapter()
            // without a null check, so the layout must contain this view.
            recycler = (RecyclerView)findViewById(R.id.recycler);

            // Make item size constant
            recycler.setHasFixedSize(true);

            // Use a linear layout manager
            layoutManager = new LinearLayoutManager(this);
            // Fixed-size items and a vertical linear layout let
            // findFirstCompletelyVisibleItemPosition give the row index saved by
            // savePlaybackPosition.
            recycler.setLayoutManager(layoutManager);

    //*****************************************************************************
    //** Controller setup
    //*****************************************************************************
            boolean starting = false;

            // Restores the state written by onSaveInstanceState; every key read here must match
            // the key written there, or the value silently comes back as null, false or 0.
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");
                pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

                // A pending info fetch counts as an in-progress start, which changes the maximum
                // playlist age passed to loadPlaylist below.
                if (pendingItem != null) {
                    starting = true;
                }

                trackTitle = savedInstanceState.getString("TrackInfoTitle");
                trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackArtist = savedInstanceState.getString("TrackInfoArtist");
                trackYear = savedInstanceState.getString("TrackInfoYear");
                trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setStatusText(statusText);
                }

                // The spinner flag, refresh flag and expandable flag are restored so the options
                // menu and playlist logic pick up where the old instance stopped.
                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent startIntent = getIntent();

            if (startIntent != null) {
                // The intent's track index drives the auto-play logic in refreshPlaylistView and
                // in the player connection; a missing extra gives -1, meaning nothing to start.
                autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
                startIntent.getBooleanExtra("fromNotification", false);
            }

            // Cleared on every create so a recreated activity does not start track 0 on its own.
            pendingAutoPlay = false;

                // When the manager is idle this activity decides how to get the playlist; when it
                // is busy the activity waits for its LOADED or EXPANDED broadcast instead.
                if (!Audio114199_PlaylistManager.isLoadingOrExpanding(this)) {
                    // The answer depends on the track type and file arrays; an expandable list
                    // goes through the manager service and arrives by broadcast, the other kind is
                    // built here on the UI thread.
                    playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio114199_track_types,
                            R.array.Audio114199_track_files);

                    if (playlistExpandable) {
                        // Load the saved playlist (any age while a track info dialog is pending)
                        needRefresh = true;
                        // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the limit used for a
                        // normal start; 0 is passed while the info dialog is shown or an info
                        // fetch was pending.
                        loadPlaylist(!showingTrackInfo && !starting ? 86400000L : 0L);
                    } else {
                        // Expand immediately
                        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                        // Same path and id that expandPlaylist gives its builder, so a list built
                        // here and one expanded by the manager describe the same playlist.
                        expander.path = "Audio114199/playlist_254216_214224_114199";
                        Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                R.array.Audio114199_track_files,
                                R.array.Audio114199_track_titles,
                                R.array.Audio114199_track_descriptions,
                                R.array.Audio114199_track_types);
                        // Shuffle and repeat come from shared preferences, so the freshly built
                        // list starts with the modes the user last chose.
                        tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                        tracks.shuffleMode = getShuffleMode();
                        tracks.repeatMode = getRepeatMode();
                        // The class name serves as the playlist id; the download-and-play intent
                        // later carries this id to the service.
                        tracks.id = getClass().getName();
                        // The list is complete at this point, so the view can be filled right away
                        // without waiting for a broadcast.
                        playlist = tracks.build();
                        refreshPlaylistView();
                    }
                } else {
                    // Restore from manager
                    if (savedInstanceState == null) {
                        // Only a brand-new launch recomputes these flags; a restored launch keeps
                        // the values read from the bundle above.
                        playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio114199_track_types,
                                R.array.Audio114199_track_files);
                        needRefresh = playlistExpandable;
                    }

                    // If the manager is expanding, the spinner starts now or, without a menu yet,
                    // once the menu is built.
                    if (Audio114199_PlaylistManager.isExpanding(this)) {
                        startRefreshing();
                    }
                }

            // Makes the hardware volume keys change the music stream while this screen is in
            // front.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Load centered ad
            AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

            //*****************************************************************************
            //** Get data to detect rotation changes
            //*****************************************************************************
            Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Rotation stays -1 when no display is returned.
            if (display != null) {
                rotation = display.getRotation();
            }

            // Color.WHITE is the sentinel that makes applyThemeColors take its colors from the
            // toolbar theme.
            applyThemeColors(Color.WHITE);
        }

        /**
         * Colors the control icons and labels: play, pause, prev, next and both time labels get
         * activeColor, while shuffle and repeat start with inactiveColor until
         * updateModeIndicators recolors them by mode.
         */
        private void applyThemeColors(int color)
        {
            // Color.WHITE (-1) means: take the colors from the toolbar theme
            if (color == Color.WHITE) {
                int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                // A 0 resource id means the theme has no toolbar_theme attribute, in which case
                // activeColor keeps its previous value.
                if (resId != 0) {
                    color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                    activeColor = color;
                }
            } else {
                activeColor = color;
            }

            // inactiveColor falls back to activeColor and is only dimmed when a toolbar theme
            // exists to compute it from.
            inactiveColor = activeColor;
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), activeColor);
            }

            ImageView iv = (ImageView)findViewById(R.id.play);
            if (iv != null) {
                iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }

            iv = (ImageView)findViewById(R.id.pause);
            if (iv != null) {
                iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }

            TextView tv = (TextView)findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }

            tv = (TextView)findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }

            iv = (ImageView)findViewById(R.id.prev);
            if (iv != null) {
                iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }

            iv = (ImageView)findViewById(R.id.next);
            if (iv != null) {
                iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }

            // The two mode indicators use the inactive color here; updateShuffleIndicator and
            // updateRepeatIndicator switch them to activeColor when a mode is on.
            iv = (ImageView)findViewById(R.id.indicator_shuffle);
            if (iv != null) {
                iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }

            iv = (ImageView)findViewById(R.id.indicator_repeat);
            if (iv != null) {
                iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }

            tv = (TextView)findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
        }

        @Override
        protected final void applyColors(int controls_color, int theme_color)
        {
            // Color.WHITE again means "keep the current background": for example 0xFF000000 paints
            // the controls bar black, while Color.WHITE leaves it alone and only the theme colors
            // below are reapplied.
            if (controls_color != Color.WHITE) {
                this.controlsColor = controls_color;

                LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
                if (ll != null) {
                    ll.setBackgroundColor(controlsColor);
                }
            }

            applyThemeColors(theme_color);
        }

        private static String getEventName()
        {
            // Builds "audio_event"; the callers shown discard the returned value.
            return "Audio".toLowerCase() + "_event";
        }

        @Override
        protected void onStart()
        {
            super.onStart();

            // The play mode preference is read again on every start so a change made elsewhere
            // applies when the user returns.
            playerType = PodcastPreferences.getDefaultPlayMode(this);

            // Binding happens only when no binding exists or is pending; onStop clears both flags,
            // so each visible period binds exactly once.
            if (!serviceBound && !bindRequested) {
                // Bind to the audio service; the connection below hands us the service object
                bindRequested = true;
                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
                // PLAYER_TYPE 0 is the same value the play button and download-and-play intents
                // send.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            // The cache service is started as well as bound, so a download goes on after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it alive after onStop unbinds, so a
            // running download continues in the background.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

            // Registration is guarded by null so a second onStart without an intervening onStop
            // cannot register the same receiver twice.
            if (audioServiceReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                // Connect listener
                audioServiceReceiver = new AudioServiceReceiver();
                // The new receiver is never null here; the check only guards the registration
                // call.
                if (audioServiceReceiver != null) {
                    broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
                }
            }

            // Listen for results from SetRingtoneService
            if (ringtoneReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
                }
            }

            // Listen for Audio114199_PlaylistManager initiated broadcasts
            if (playlistReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, intentFilter);
                }
            }

            // Before the player connects this shows the idle state (disabled seek bar, no_track
            // status); onServiceConnected calls it again with real data.
            updatePlayerControls();
        }

        @Override
        protected void onRestart()
        {
            // Only an expandable playlist is reloaded on return: EXPANDED status starts a fresh
            // expansion, SAVED loads the file if it is at most 24 hours old, and any other status
            // leaves the list as it is.
            super.onRestart();

            if (playlistExpandable) {
                AdManager.refresh();
                PlaylistStatus status = Audio114199_PlaylistManager.getStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                } else if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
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

        @Override
        protected void onPause()
        {
            super.onPause();

            // Storing the list position here, rather than in onStop, means it is written every
            // time the screen loses focus.
            savePlaybackPosition();

            // Any configuration change is over once the activity pauses again, so the marker is
            // cleared.
            retainingInstance = false;
        }

        @Override
        public final void refreshAds() {
            super.refreshAds();
            // Load banner ad
            AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }

        @Override
        protected void onStop()
        {
            super.onStop();

            // expandPlaylist asks the manager to save after expanding, so no separate save is sent
            // while it is saving or expanding.
            if (playlistExpandable && !Audio114199_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }

            // The scan reads cacheService and the playlist from a background thread, so it is
            // cancelled before the cache service is unbound below.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

            // unbindService throws IllegalArgumentException for a connection that was never bound,
            // so the player connection is only unbound when a bind was made or is pending.
            if (serviceBound || bindRequested) {
                unbindService(playerConnection);
                serviceBound = false;
                bindRequested = false;
            }
            // onStart always binds the cache connection, so it is always unbound here.
            unbindService(cacheConnection);
            cacheBound = false;

            if (audioServiceReceiver != null) {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }

            if (ringtoneReceiver != null) {
                broadcastManager.unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }

            if (playlistReceiver != null) {
                broadcastManager.unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            }

            // Dropping these views forces fresh lookups on the next start; a null trackTitleView
            // also makes updatePlayerControls rewrite the status text.
            trackTitleView = null;
            seekBar = null;

            // Collapses the spinner and clears the pending flag so a stopped screen does not come
            // back spinning.
            stopRefreshing();
        }

        @Override
        protected void onDestroy()
        {
            // Cancelling the info task stops its result from reaching a destroyed activity;
            // pendingItem is dropped with it.
            if (infoTask != null) {
                infoTask.cancel(true);
                infoTask = null;
            }
            pendingItem = null;

            // The service reference is dropped here rather than in onStop, so it stays usable
            // between stop and destroy.
            audioService = null;

            // Stops the blink runnable so it no longer fires against this activity's views.
            if (blinker != null) {
                blinker.stop();
            }
            super.onDestroy();
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance()
        {
            // Marks that the activity is being recreated for a configuration change; onPause
            // clears the mark.
            retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            super.onSaveInstanceState(outState);

            // A local copy is read once so the null check and the write see the same value.
            AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                outState.putParcelable("GettingTrackInfo", pendingItem);
            }
            // Written even when null, so a restored instance does not inherit an older URL.
            outState.putString("LastBad7Html", lastBadInfoUrl);

            // Save state of track info dialog
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            // The scroll offset is only read from the live dialog while it is showing; otherwise
            // the key is not written and onCreate restores the default 0.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        trackInfoScrollY = scrollView.getScrollY();
                        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                    }
                }
            }

            outState.putString("TrackInfoTitle", trackTitle);
            outState.putString("TrackInfoAlbum", trackAlbum);
            outState.putString("TrackInfoArtist", trackArtist);
            outState.putString("TrackInfoYear", trackYear);
            outState.putString("TrackInfoShoutcast", trackShoutcast);
            outState.putString("TrackInfoDescription", trackDescription);

            // These flags let a recreated activity resume the spinner and rebuild the options menu
            // as before.
            outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
            outState.putBoolean("NeedRefreshAction", needRefresh);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
            super.onRestoreInstanceState(savedInstanceState);
        }

    //*****************************************************************************
    //** List control
    //*****************************************************************************
        private void expandPlaylist()
        {
            // Asks the manager service to rebuild the playlist from the resource arrays, sent as
            // intent extras, and to save the result to Audio114199_playlist.json afterwards.
            Intent expandIntent = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114199_PlaylistManager.class);
            // Unlike onCreate, no tracks are added to this builder; the manager receives the track
            // arrays through the extras below instead.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio114199/playlist_254216_214224_114199";
            expander.loadMode = Playlist.LoadMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.id = getClass().getName();
            // The empty playlist is handed over through a static setter before the service starts,
            // so the manager can read its path, modes and id when it handles the intent.
            Audio114199_PlaylistManager.setCurrentPlaylist(expander.build());
            expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114199_track_files);
            expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114199_track_titles);
            expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114199_track_descriptions);
            expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114199_track_types);
            expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114199_playlist.json");
            // Saving after expansion is why onStop skips its own save while the manager is
            // expanding and why the EXPANDED broadcast handler does not save.
            expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);

            // The spinner runs until the manager broadcasts PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            startRefreshing();
        }

        private void refreshPlaylistView()
        {
            // Without the list view there is nothing to refresh, and the auto-play logic below is
            // skipped as well.
            if (recycler == null) {
                return;
            }

            // Create new adapter, or refresh existing
            if (recycler.getAdapter() == null) {
                // The adapter is created once with this activity as its context and as both its
                // row click and row menu listener; later calls only swap the playlist in.
                recycler.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio114199));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Each new playlist gets a fresh cache scan so row download states match the items now
            // shown.
            startPlaylistCacheTask();

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the row saved by savePlaybackPosition in the activity's private
                // preferences, defaulting to the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start a requested track, unless the service is busy with this playlist
            if (playlist == null || audioService == null) {
                return;
            }

            // changed holds the result of isSameAs, so it is true when the service already plays
            // this playlist.
            boolean changed = false;
            // A track is started when the service is stopped, or paused on a different playlist.
            // For example, autoPlayIndex 3 with the service paused on this same playlist starts
            // nothing, so the paused track stays put, and the index is still reset to -1.
            if (autoPlayIndex >= 0) {
                changed = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !changed) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // Without a requested index, track 0 is only started when pendingAutoPlay was set.
                if (!pendingAutoPlay) {
                    return;
                }
                changed = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !changed) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }

    //*****************************************************************************
    //** User interaction - Click to play
    //*****************************************************************************
        @Override
        public final void onTrackClicked(int position)
        {
            // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
            if (position < 0) {
                return;
            }

            playTrack(position);
            getEventName();
            getString(R.string.Audio114199_activity_title);

            // Every user-started play is counted with the same category, action and label.
            Analytics.trackEvent("Audio", "Play", "Audio114199");
        }

        private void playTrack(int position)
        {
            // The index is stored in the local playlist first, so the service sees the new current
            // track when it receives the playlist below.
            if (playlist != null) {
                playlist.setCurrentIndex(position);
            }

            // Nothing is sent unless the adapter returns an item for this position and the service
            // is bound.
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            AudioItem item = adapter != null ? adapter.getItem(position) : null;
            if (item != null && audioService != null) {
                // The service gets the playlist before the play intent, starts from position 0 and
                // does not auto-resume an earlier position.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // The play action string and class come from the service itself, so the intent
                // matches whatever action the service handles.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                // startService, not only the binding, carries the play command, so playback can go
                // on after this activity unbinds.
                startService(intent);

                // Nulling the title view makes the next updatePlayerControls fetch the new track's
                // text from the service.
                trackTitleView = null;

                // When not yet bound, the same intent is used to bind and the connection callback
                // refreshes the controls; when bound, they are refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }

    //*****************************************************************************
    //** Options menu
    //*****************************************************************************
        private SharedPreferences getPrefs()
        {
            // A named preferences file for shuffle and repeat, separate from the activity-private
            // preferences that hold the list position.
            return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
        }

        /**
         * Applies a repeat mode everywhere it is kept: the service, the local playlist, the
         * on-screen indicator and preferences; the menu passes a null message, so only indicator
         * taps show a toast.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
        {
            // Update service
            if (audioService != null) {
                audioService.setRepeatMode(repeatMode);
            }

            if (playlist != null) {
                playlist.repeatMode = repeatMode;
            }

            updateRepeatIndicator(repeatMode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    // commit() writes synchronously, so getRepeatMode reads the new value straight
                    // afterwards.
                    editor.commit();
                }
            }

            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }

        /**
         * Sets the shuffle mode on the local playlist and the service's playlist, updates the
         * indicator and stores the choice; the menu passes a null message so no toast appears.
         */
        private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
        {
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }
            // Update the service's playlist too
            Playlist playlist = (this.audioService != null ? this.audioService.getPlaylist() : null);
            // After onServiceConnected the two fields can be the same object; then hasSameOrder is
            // already true, so the list that was just shuffled is not shuffled a second time.
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // With no local playlist the service's list is always reshuffled; with one, it
                    // is only reshuffled when its order differs from the local one.
                    if (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true) {
                        playlist.shuffle();
                    }
                }
            }

            updateShuffleIndicator(shuffleMode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
                }
            }

            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }

        /**
         * Preferences come first: a missing entry yields OFF, and the stored enum name is turned
         * back into the constant with valueOf.
         */
        private Playlist.RepeatMode getRepeatMode()
        {
            // First, read from preferences
            Playlist.RepeatMode mode = null;
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                mode = Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            }

            // Then, try the playlist and media player
            if (mode == null) {
                // Without preferences, the local playlist's mode is used, then the service's, then
                // OFF.
                mode = (playlist != null ? playlist.repeatMode :
                       (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
            }

            return mode;
        }

        /**
         * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE
         * key.
         */
        private Playlist.ShuffleMode getShuffleMode()
        {
            // First, read from preferences
            Playlist.ShuffleMode mode = null;
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                mode = Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            }

            // Then, try the playlist and media player
            if (mode == null) {
                mode = (playlist != null ? playlist.shuffleMode :
                       (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
            }

            return mode;
        }

        /**
         * Saves the first fully visible row, and with a playlist also its playback state name and
         * current index, into the activity's private preferences.
         */
        private void savePlaybackPosition()
        {
            if (layoutManager == null) {
                return;
            }

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for example with an empty
            // list, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are only written when a playlist exists;
                    // otherwise the earlier values stay in preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);

            // With sharing on, the share item is always shown in the action bar with its own icon;
            // otherwise it is removed from the menu.
            if (shareActionEnabled) {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }

            // Only a refreshable playlist keeps the refresh item; its reference is kept so the
            // spinner can be toggled later.
            if (needRefresh) {
                refreshItem = menu.findItem(R.id.refresh); // for later toggling of spinner

                // Start the rotating refresh item
                if (startProgressWhenReady) {
                    // A spinner requested before the menu existed starts now that the item is
                    // available.
                    startRefreshing();
                }
            } else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }

            // Hands over to the base class's own menu setup with the same inflater and menu.
            return super.createOptionsMenu(inflater, menu);
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
            // Mark the current shuffle checkbox
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            // Checks the radio entry for the current shuffle mode: SEQUENTIAL checks "off", every
            // other mode checks "on".
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            // Mark the current repeat checkbox
            item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    // The repeat mode picks its submenu entry; OFF and any mode not listed keep
                    // the "off" entry.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int repeatId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            repeatId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            repeatId = R.id.repeat_mode_all;
                            break;
                    }
                    item = subMenu.findItem(repeatId);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            return super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            // Handle item selection
            boolean selected = false;
            // selected tells whether this method consumed the item; when it stays false, the item
            // is also passed to the base class.
            switch (item.getItemId()) {
                case R.id.goto_current_track:
                    // This entry always shows the no_current_track message and does not scroll the
                    // list.
                    String currentTrackText = getString(R.string.no_current_track);
                    Toast.makeText(this, currentTrackText, Toast.LENGTH_LONG).show();
                    selected = true;
                    break;
                // The shuffle cases leave selected false, so these items also reach the base class
                // after the mode is set.
                case R.id.shuffle_mode_on:
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;
                case R.id.shuffle_mode_off:
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;
                case R.id.repeat_mode_off:
                    // Repeat entries do nothing without a playlist and then fall through to the
                    // base class.
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        selected = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        selected = true;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        selected = true;
                    }
                    break;
                // A manual refresh saves the list position first, then has the manager rebuild and
                // overwrite the saved playlist file.
                case R.id.refresh:
                    // Preserve state
                    savePlaybackPosition();

                    // Write over existing storage with fresh expansion
                    expandPlaylist();

                    // Analytics
                    getEventName();
                    getString(R.string.Audio114199_activity_title);
                    // Two events are sent, one labelled with the activity name and one without a
                    // label.
                    Analytics.trackEvent("Audio",
                            "Refresh",
                            "Audio114199");
                    Analytics.trackEvent("Audio",
                            "Refresh",
                            null);
                    selected = true;
                    break;
                case R.id.share:
                    // Builds the share text in three tiers: the service's now-playing text plus
                    // the URI of a remote item, then the local current item, then a label for
                    // selectedIndex.
                    String shareMessage = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String playingTitle = audioService.getNowPlayingText();
                        // For example, now-playing text "Track A" on a remote item gives the
                        // listening_to text for "Track A", a space, then the item URI; a remote
                        // item with no usable title gives the URI alone.
                        if (playingTitle != null && playingTitle.length() > 0 && !playingTitle.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, playingTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += currentItem.uri;
                        }
                    } else {
                        // Without a track in the service, the local playlist's current item is
                        // used, if one is selected.
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            shareMessage = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }

                    // selectedIndex is -1 unless set elsewhere, so this fallback asks TrackLabels
                    // for the label of that index.
                    if (shareMessage.length() == 0) {
                        shareMessage = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                    }

                    // A plain-text ACTION_SEND intent lets the user pick any app that accepts
                    // shared text.
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                    startActivity(intent);

                    selected = true;
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    selected = true;
                    break;
                default:
                    break;
            }

            // Items not handled here, or handled with selected false, go to the base class.
            return selected || super.onOptionsItemSelected(item);
        }

        private boolean isPlaylistPlaying()
        {
            // Used throughout as the gate for acting on playback: true only when the service is
            // bound and holds a playlist that isSameAs this one.
            return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        }

    //*****************************************************************************
    //** Context menu
    //*****************************************************************************
        @Override
        public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
        {
            // An invalid index or a missing playlist leaves the context menu empty.
            if (playlist == null || !playlist.isValidIndex(index)) {
                return;
            }

            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                contextMenu.setHeaderTitle(trackItem.title);
                // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
                // share) and the item id carries the track index, which is how
                // onContextItemSelected recovers both.
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // Fallback
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry needs both the feature switch and telephony support.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // Download, play, pause and cache entries come from PlaylistAdapter; the last argument
            // tells it whether this row is the service's current track.
            PlaylistAdapter.addCacheMenuItems(contextMenu, index, trackItem, cacheService, audioService, isPlaylistPlaying() && playlist.isCurrentIndex(index));

            if (shareEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            boolean selected = false;

            // The item id is the track index set in onCreateTrackContextMenu; -1 marks an item
            // that did not come from that menu and goes to the base class.
            int position = item.getItemId();
            if (position == -1) {
                return super.onContextItemSelected(item);
            }

            switch (item.getGroupId()) {
                // Each sound type first needs permission to write system settings; with it the
                // storage check follows, without it the user is sent to the settings screen first.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(1, position);
                        } else {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(2, position);
                        } else {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(3, position);
                        } else {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareEnabled) {
                        // The row's own item is shared, not the one playing; without a playlist or
                        // item a toast explains why nothing is shared.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String message = getNowPlayingText(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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
                // Track info works in two steps: the item is parked in pendingItem and dialog 3 is
                // shown, and onPrepareDialog then picks the fetch route for it.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            pendingItem = trackItem;

                            // Show progress dialog while the track info is fetched
                            showDialog(3);
                        }
                    }
                    break;
                // Download-and-play: a PendingIntent that plays this track is handed to the cache
                // service, which sends it once the download allows playback.
                case 11: // Download and play
                {
                    if (playlist == null) {
                        break;
                    }

                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items can be downloaded; anything else leaves this
                    // case with nothing done.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();

                        PendingIntent quickIntent = null;
                        {
                            // Final local copies are taken so the intent is built from values
                            // fixed at this moment.
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;

                            // Play intent that is sent once the download allows it
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The manager's action prefix and a load intent for the saved playlist
                            // file travel with the play intent, so the service can restore the
                            // playlist if it no longer has it.
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114199_PlaylistManager.getActionPrefix());
                            if (!(title == null || title.isEmpty())) {
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio114199_PlaylistManager.createLoadIntent(this, "Audio114199_playlist.json");
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). Without FLAG_UPDATE_CURRENT, a PendingIntent that differs from
                            // an existing one only in its extras is matched and reused. A second
                            // download-and-play would then fire with the first track's
                            // TRACK_INDEX.
                            // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // The play PendingIntent uses the request code taken above; the
                            // playlist-load intent got a second one from RequestCodes.next().
                            quickIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        }

                        if (quickIntent != null) {
                            // Enqueue for downloading with autoplay
                            if (cacheService != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URI, autoplay flag and play intent is sent
                                // to start it.
                                cacheService.startDownload(audioItem.uri,
                                        false,
                                        true,
                                        quickIntent);
                            } else {
                                Intent dlIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", quickIntent);
                                startService(dlIntent);
                            }

                            // Analytics
                            getEventName();
                            getString(R.string.Audio114199_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio114199");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Plain download without playback; as above, a direct call when bound, otherwise a
                // DOWNLOAD intent with AUTOPLAY false.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent dlIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Play and resume share the same path, playTrack with this row's index.
                case 14: // Play track
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio114199_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114199");
                    break;

                case 15: // Resume track
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio114199_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114199");
                    break;
                case 16: // Pause
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null &&
                        playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Restart from zero: for the current track the player seeks to 0 and the stored
                // progress is cleared; for another track only the stored progress is cleared,
                // which needs the cache service.
                case 18: // Play from the beginning
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            // Clear playback progress
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            selected = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                selected = true;
                            }
                        }

                        // Rows are redrawn only when something changed, so the progress shown
                        // resets.
                        if (selected) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached file for this row, directly or through a DELETE intent to the
                // cache service.
                case 19: // Remove download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent dlIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(dlIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group returns true, even when its action found nothing to do.
            return true;
        }

        /**
         * Needs external storage write permission before setting a sound; it records the request
         * first because a permission dialog answers asynchronously.
         */
        private void ensureStorageThenSet(int type, int position)
        {
            pendingPermissionType = type;
            pendingTrackIndex = position;

            // First, ensure we can write the file to external storage
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // Show an explanation, then request the permission again
                    showRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and Cancel share this listener, so which decides between
                                // requesting the permission and dropping the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result will be received in onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(Audio114199.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    default:
                                        // Cancel
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the rationale dialog clears the pending request like
                                // the Cancel button.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                } else {

                    // No explanation needed; the result will be received in onRequestPermissionsResult().
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                }
            } else {

                // Permission previously granted; just set the ringtone
                switch (type) {
                    // Type numbers map to RingtoneManager constants: 1 ringtone, 2 notification, 3
                    // alarm.
                    case 1:
                        setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    default:
                        break;
                }

                // The permission was already held and the sound is set, so nothing stays pending.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        private void showRationaleDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
        {
            // The same listener handles both buttons and tells them apart by the which argument;
            // back or outside touches go to the cancel listener.
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener).create().show();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
        {
            // The request code is the sound type passed to requestPermissions, so cases 1 to 3
            // mirror the switch in ensureStorageThenSet.
            switch (requestCode) {
                case 1: {
                    // An empty grantResults array means the request was interrupted, which counts
                    // as not granted.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }

            // The pending request is cleared whatever the outcome, so a later grant cannot set a
            // sound for an old row.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }

        private void requestWriteSettingsThenSet(int type, int position)
        {
            // Kept so onActivityResult can resume with the same sound type and track after the
            // settings screen.
            pendingPermissionType = type;
            pendingTrackIndex = position;

            showRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result will be received in onActivityResult()
                                Intent manageSettingsRequest = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI takes the user straight to this app's
                                // write-settings page.
                                manageSettingsRequest.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                // Request code 50 is the value onActivityResult looks for.
                                startActivityForResult(manageSettingsRequest, 50);
                                break;
                            default:
                                // Cancel
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
        }

        /**
         * Below API 23 writing system settings needs no runtime grant, so this reports true there.
         */
        private boolean canWriteSettings()
        {
            // Permission to write system settings is only needed on M+
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        }

        /**
         * May be called from a background callback; it clears the task state at once and posts the
         * dialog work to the UI-thread handler.
         */
        void showTrackInfo(AudioItem item, ShoutcastMetadata trackInfo)
        {
            // Clear task and param references
            infoTask = null;
            // Clearing pendingItem means a later recreation does not start the fetch again.
            pendingItem = null;

            // The handler is created with the activity, so this check always passes; the work runs
            // on the UI thread.
            if (handler != null) {
                // Show detailed track items
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clear the "working" dialog
                        removeDialog(3);

                        // Metadata counts only when it is non-null and not the
                        // ShoutcastMetadata.empty() reference. It then yields a stream section of
                        // five lines: status, current and unique listeners, peak, maximum and
                        // bitrate. Otherwise only the item title is shown.
                        if (trackInfo != null && trackInfo != ShoutcastMetadata.empty()) {

                            // Load shoutcast metadata
                            String lineSep = System.getProperty("line.separator");

                            // For example, item "Track A" with song title "Song B" becomes "Track
                            // A", a blank line, then "Song B"; an empty song title leaves just
                            // "Track A".
                            if (trackInfo.getSongTitle().length() > 0) {
                                trackTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
                            } else {
                                trackTitle = item.title;
                            }

                            // Set details
                            trackShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                    lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                    lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                    lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        } else {
                            // Without metadata, the stream section is emptied so onPrepareDialog
                            // hides it.
                            trackTitle = item.title;
                            trackShoutcast = "";
                        }

                        // This path does not fill artist, album or year, so those sections are
                        // hidden.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;

                        trackInfoScrollY = 0;
                        // The flag is set before showDialog so onPrepareDialog fills the views.
                        showingTrackInfo = true;
                        showDialog(2);

                        // Analytics
                        if (isNewInfoUrl(item.uri)) {
                            // The analytics label reports whether the item's URL differs from
                            // lastBadInfoUrl.
                            Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        } else {
                            Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                        }
                    }
                });
            }
        }

        private boolean isNewInfoUrl(String serverUrl)
        {
            // A null URL counts as already known bad.
            return serverUrl != null && !serverUrl.equals(lastBadInfoUrl);
        }

        @Override
        protected Dialog onCreateDialog(int id)
        {
            // Managed dialogs: id 2 is track info, id 3 the progress spinner; each is created once
            // and then prepared in onPrepareDialog on every show until removeDialog discards it.
            Dialog dialog = null;
            switch (id) {
                case 2:
                    // The inflated view is kept in a field so onPrepareDialog and
                    // onSaveInstanceState can reach its child views.
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Both closing paths clear showingTrackInfo so a later save
                                    // does not bring the dialog back.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                    break;
                case 3:
                    // An indeterminate spinner, since the fetch time is unknown.
                    dialog = new ProgressDialog(this);
                    ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                    ((ProgressDialog)dialog).setIndeterminate(true);

                    // Cancel any pending load and remove the dialog
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the spinner cancels the fetch and drops the pending item;
                            // with no task running, the dialog is only dismissed, not removed.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;

                                removeDialog(3);
                            }
                        }
                    });
                    break;
                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }
            return dialog;
        }

        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
            super.onPrepareDialog(id, dialog);
            // Dialog 2 is filled from the track fields; each optional section's heading, divider
            // and text are shown together or hidden together.
            if (id == 2) {
                if (showingTrackInfo && trackInfoView != null) {

                    // Title
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text rather than a
                        // blank line.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            tv.setText(trackTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Scroll back to previously saved position
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
            } else if (id == 3) {
                // Dialog 3 starts the fetch. Managed dialogs that were showing at a configuration
                // change are recreated and prepared again, so a restored pendingItem restarts the
                // fetch here.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Three routes: live streams fetch stream metadata unless their URL is known
                    // bad, assets are read from the APK, and other items are read from their
                    // remote URI.
                    if (item.type.isLiveStream()) {

                        if (isNewInfoUrl(item.uri)) {

                            // Fetch the stream's stats
                            pendingItem = item;
                            // The listener forwards results back to this activity for the item;
                            // the task is kept in infoTask so it can be cancelled.
                            TrackInfoLoader.ResultListener resultAdapter = new Audio114199TrackDownloadListener(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(resultAdapter);
                            infoTask = task;
                            task.execute(item.uri);

                        } else {

                            // Known bad stats page, show the item only
                            showTrackInfo(item, ShoutcastMetadata.empty());

                        }

                    } else {

                        // pendingItem is set again so a recreation during the fetch can resume it.
                        pendingItem = item;

                        final MetadataCallback resultAdapter = new Audio114199TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultAdapter);
                            infoTask = task;
                            try {
                                String fileName = item.uri;
                                String assetDir = playlist != null ? playlist.folder : null;
                                // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3";
                                // a null or empty folder opens "a.mp3".
                                String assetName = (assetDir != null && !"".equals(assetDir)) ? assetDir + "/" + fileName : fileName;
                                task.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog falls back to the
                                // item's own fields instead of leaving the spinner up.
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            trackTitle = item.title;
                                            trackShoutcast = "";
                                            // Unlike showTrackInfo, this fallback fills artist,
                                            // album and year from the item itself.
                                            trackArtist = item.artist;
                                            trackAlbum = item.album;
                                            trackYear = item.year;
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its URI by a remote info task.
                            RemoteInfoTask task = new RemoteInfoTask(resultAdapter);
                            infoTask = task;
                            task.execute(item.uri);
                        }

                    }
                } else {
                    // With no item to fetch, a failure task is posted to the UI thread.
                    if (handler != null) {
                        handler.post(new Audio114199TrackInfoFailedTask(this));
                    }

                    // Analytics
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            switch (requestCode)
            {
                // The settings screen returns no useful result code, so canWriteSettings is
                // checked again instead.
                case 50: {
                    // Returning from the write settings screen
                    if (canWriteSettings()) {
                        // Both pending values must still be set; they are cleared if the user
                        // cancelled earlier in the flow.
                        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                            ensureStorageThenSet(pendingPermissionType, pendingTrackIndex);
                        }
                    } else {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }

            // The base class still sees every result, including request code 50.
            super.onActivityResult(requestCode, resultCode, data);
        }

        private boolean hasTelephony()
        {
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as telephony available; only a phone type of NONE
            // reports false.
            return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        private void setAsRingtone(int position, int type)
        {
            // Sets a track as ringtone, notification or alarm through SetRingtoneService, after
            // checking storage, playlist, item, stream type and telephony, with a toast for each
            // failure.
            String state = Environment.getExternalStorageState();

            // The service needs mounted external storage for the file, so any other storage state
            // only shows a message.
            if (Environment.MEDIA_MOUNTED.equals(state)) {

                if (playlist != null) {
                    AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                    if (item != null) {
                        // Live streams have no file to copy and are refused with a message naming
                        // the sound type.
                        if (item.type.isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService; its results arrive through SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Reached only for a ringtone on a device without telephony.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                // External storage is not available
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
        }

        private String getTypeLabel(int type)
        {
            // Only the three RingtoneManager types are valid; any other value throws
            // IllegalArgumentException, and the callers here pass only those three.
            switch (type)
            {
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

        /**
         * Formats an item for sharing, always wrapped in the listening_to string, even when the
         * track text is empty.
         */
        private String getNowPlayingText(AudioItem item)
        {
            // Describe the track as "Title (Album, Artist, Year)", falling back to its URI
            String trackText = "";
            if (item != null) {
                // With a title, album, artist and year are appended in brackets in that order,
                // each only when non-empty.
                String title = item.title;
                if (title != null && title.length() > 0) {

                    String album = item.album;
                    String artist = item.artist;
                    String year = item.year;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;

                    // Build clause
                    if (hasAlbum || hasArtist || hasYear) {
                        // For example, title "T" with an empty album, artist "A" and year "1999"
                        // becomes "T (A, 1999)"; with none of the three it stays "T".
                        trackText = title + " (";
                        if (hasAlbum) {
                            trackText += album;
                            if (hasArtist) trackText += ", " + artist;
                            if (hasYear) trackText += ", " + year;
                        } else if (hasArtist) {
                            trackText += artist;
                            if (hasYear) trackText += ", " + year;
                        } else if (hasYear) {
                            trackText += year;
                        }
                        trackText += ")";
                    } else {
                        trackText = title;
                    }

                    // Append URI for shoutcast items
                    if (item.isRemote()) {
                        // Remote items get their URI after a space, so the shared text points to
                        // the stream or file.
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += item.uri;
                    }

                } else {
                    // Use the URI as a last resort
                    String streamURI = item.uri;
                    // An untitled item falls back to its URI; with neither, the track text stays
                    // empty.
                    if (streamURI != null && streamURI.length() > 0) {
                        trackText = item.uri;
                    }
                }
            }

            return getString(R.string.listening_to, trackText);
        }

    //*****************************************************************************
    //** Controls
    //*****************************************************************************
        @Override
        public void onClick(View view)
        {
            // Handles the on-screen controls; the buttons are wired in onCreate with this activity
            // as their listener.
            if (view == null) {
                return;
            }

            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // Play hands the current playlist to the service and starts at its current
                    // index, or index 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    // Analytics
                    getEventName();
                    getString(R.string.Audio114199_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114199");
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
                // With the service playing this playlist, prev and next are service commands;
                // otherwise only the local current index moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Move back manually
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Advance manually
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }

    //*****************************************************************************
    //** Spinner (e.g. for playlist load)
    //*****************************************************************************
        private void startRefreshing()
        {
            // Without a refresh item the request is remembered and onCreateOptionsMenu starts the
            // spinner when the item exists.
            if (refreshItem != null) {
                // Expanding the item's action view is what shows the spinner.
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
                startProgressWhenReady = false;
            } else {
                startProgressWhenReady = true;
            }
        }

        private void stopRefreshing()
        {
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            // The pending flag is cleared even without a menu item, so a spinner requested earlier
            // does not start later.
            startProgressWhenReady = false;
        }

    //*****************************************************************************
    //** Player coordination
    //*****************************************************************************
        private void updatePlayerControls()
        {
            // The seek bar is looked up again each time because onStop nulls the cached reference.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar == null) {
                return;
            }

            // The controls go live only when the service is bound and playing this playlist;
            // otherwise everything is reset to the idle state.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so positions from the service map
                    // straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The status is refreshed from the service only when there is no title view
                    // yet, no status, or the no_track placeholder, so a message such as an error
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress poller is started only while playing; it stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call; only user drags seek, and only while
                // this playlist is the one playing, but the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play and pause visibility follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                // startTimeBlink stops any blinking and leaves the time label visible.
                startTimeBlink();

                // The rows are redrawn so none of them still shows a playing state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        //*****************************************************************************
        //** Service connections
        //*****************************************************************************
        private ServiceConnection playerConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;
                // The binder hands over the service object through serviceRef; the null checks
                // below cover a null result.
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;

                // The controls are refreshed as soon as the service is known, before the playlists
                // are reconciled.
                updatePlayerControls();

                if (audioService != null) {
                    // Reconnecting to a paused session of this playlist starts the time label
                    // blinking.
                    if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

                // Reconciles the two playlists: the service's copy replaces ours when it is the
                // same playlist, ours goes to the service when the service has none or an empty
                // one, and a different non-empty service playlist is left alone.
                if (playlist != null && audioService != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {

                        // Use the service's copy of the same playlist
                        if (playlist.isSameAs(servicePlaylist)) {

                            // From here on both hold the same object, which setPlaylistMode relies
                            // on to avoid a double shuffle.
                            playlist = servicePlaylist;

                            // startPosition 0 and no auto-resume keep a later play command from
                            // jumping to an older saved position.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                            }
                        }
                    } else {

                        // Ensure service copy exists
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }

                    // A requested index is tried once, when the service is stopped or paused on a
                    // different playlist; pendingAutoPlay is cleared with it.
                    if (autoPlayIndex >= 0) {
                        if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                            playTrack(autoPlayIndex);
                        }
                        autoPlayIndex = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }

                // The indicators are set last, after the service's modes are known.
                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; the audioService reference stays until onDestroy.
                serviceBound = false;
            }
        };

        //*****************************************************************************
        //** Status
        //*****************************************************************************
        private void setStatusText(String status)
        {
            // The text is kept even when the view is missing, so it can be saved and shown later.
            statusText = status;
            // The title view is looked up lazily and cached until onStop or playTrack clears it.
            if (trackTitleView == null) {
                trackTitleView = (TextView)findViewById(R.id.track_title);
            }
            if (trackTitleView != null) {
                trackTitleView.setText(status);
            }
        }

        private void startTimeBlink()
        {
            // Despite its name this stops the blinker and leaves the label visible; both the
            // blinker and the label must exist.
            if (blinker != null && currentTimeView != null) {

                // Stop blinking and show
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);

            }
        }

    //*****************************************************************************
    //** AudioCacheService connection
    //*****************************************************************************
        private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // Get binder
                ServiceBinder cBinder = (ServiceBinder)binder;
                // Once connected, the shared cache file is selected, this screen's cache file is
                // loaded for merging, and a scan of the playlist starts.
                cacheService = (AudioCacheService)cBinder.serviceRef.get();
                cacheBound = true;

                cacheService.selectCache("audio_cache.dat");
                cacheService.loadForMerge("Audio114199_cache.dat");
                startPlaylistCacheTask();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                // Only the flags are cleared; cacheService keeps its last reference.
                cacheBound = false;
                cacheListener = null;
            }
        };

        /**
         * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
         * service is bound.
         */
        private void startPlaylistCacheTask() {
            // Before the cache service is bound this does nothing; the cache connection calls it
            // again once it connects.
            if (cacheService != null) {
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                // The activity reference is set before execute because doInBackground reads the
                // playlist and both services through it.
                cacheSyncTask = new CacheStateSyncTask();
                cacheSyncTask.activity = this;
                cacheSyncTask.execute();
            }
        }


        /**
         * Asks the manager to load the saved playlist file when it is no older than the given age;
         * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
         */
        private void loadPlaylist(long updateIntervalInMillis)
        {
            // Load the saved playlist if it is not older than updateIntervalInMillis
            Intent playlistLoadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.action.LOAD", null, this, Audio114199_PlaylistManager.class);
            playlistLoadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114199_playlist.json");
            // 86400000 allows a file up to 24 hours old; onCreate passes 0 while a track info
            // dialog is involved.
            playlistLoadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", updateIntervalInMillis);
            startService(playlistLoadIntent);
        }

        private void savePlaylistState()
        {
            // Fire off save intent
            Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.action.SAVE", null, this, Audio114199_PlaylistManager.class);
            saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114199_playlist.json");
            // The playlist is handed over through the manager's static setter before the service
            // starts, since the manager reads it from there.
            Audio114199_PlaylistManager.setCurrentPlaylist(playlist);
            startService(saveIntent);
        }

    //*****************************************************************************
    //** Helper methods
    //*****************************************************************************
        private void updatePlayPauseButtons(boolean playing)
        {
            // Onscreen controls
            playing = playing && isPlaylistPlaying();
            // The playing flag is first narrowed to "this playlist is playing", so exactly one of
            // play and pause is visible at any time.
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                if (playing) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (playing) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }

        private void updateModeIndicators()
        {
            // The modes come from getShuffleMode and getRepeatMode, so preferences win over the
            // playlist and service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
        {
            // Set indicator
            ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
            // SHUFFLE only recolors the current icon; SEQUENTIAL and any other mode also restore
            // the plain shuffle icon.
            if (shuffleView != null) {
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        shuffleView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
        {
            // Set indicator
            ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain
                // repeat icon, with the active color only for ALL_TRACKS.
                switch (repeatMode) {
                    case OFF:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                        repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        private void showToast(String message)
        {
            // Empty or null messages are dropped so no blank toast appears.
            if (message == null || message.length() == 0) {
                return;
            }

            // The toast is created once with empty text and reused afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }

        private void setTotalTimeText(String totalTime)
        {
            // Lazily looked up and cached like the current-time view.
            if (totalTimeView == null) {
                totalTimeView = (TextView)findViewById(R.id.time_total);
            }

            if (totalTimeView != null) {
                totalTimeView.setText(totalTime);
            }
        }

        private void setCurrentTimeText(String currentTime)
        {
            // The cached view is also the one the blinker toggles.
            if (currentTimeView == null) {
                currentTimeView = (TextView)findViewById(R.id.time_current);
            }

            if (currentTimeView != null) {
                currentTimeView.setText(currentTime);
            }
        }

        // Hand the loaded playlist to the audio service, keeping the service's current track selected
        private void mergePlaylist(Playlist localPlaylist)
        {
            // Nothing happens without a bound service or a playlist to hand over.
            if (audioService == null || localPlaylist == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers pass the playlist field itself, so this compares the service's list
                // with the one just loaded.
                if (!servicePlaylist.matches(playlist)) {

                    // A service list for a different playlist is left alone and the method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSameAs(localPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise the track is looked up again.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Look up the service's track in the new playlist
                        currentIndex = -1;
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            // The track is searched first as an item and then by URI. For example,
                            // if the playing track moved from index 4 to 6 in the new list, index
                            // 6 becomes current.
                            currentIndex = localPlaylist.indexOf(serviceTrack);
                            if (currentIndex == -1) {
                                currentIndex = localPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                    }

                    // An index that was not found (-1) leaves the loaded list's current index as
                    // it was.
                    if (localPlaylist.isValidIndex(currentIndex)) {
                        localPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded list takes over the service's playback state whenever the service had
                // a playlist.
                localPlaylist.playbackState = audioService.getState();
            }

            // The service ends up with the loaded list unless the early return above was taken.
            audioService.setPlaylist(localPlaylist);
            audioService.startPosition = 0;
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
    protected void onUserLeaveHint()
    {
    }

    //*****************************************************************************
    //** Broadcast receivers
    //*****************************************************************************

        // Audio service status
        public class AudioServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Applies service broadcasts to the controls; onStart registers it for state,
                // now-playing text, position, track and error actions.
                String action = intent.getAction();

                // Broadcasts are ignored unless the service is playing this screen's playlist.
                if (!isPlaylistPlaying()) {
                    // Ignore state changes of other playlists
                    return;
                }

                if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                    // State change
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                    // Each playback state sets the play/pause buttons, the blink and the time
                    // label its own way; the rows are redrawn afterwards in every case.
                    switch (state) {
                        // While preparing, the pause button shows at once, the time label stays
                        // visible and the bar restarts at 0.
                        case Preparing: {

                            // Set status
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            // Set controls
                            updatePlayPauseButtons(true);
                            startTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Stopped: {

                            // Reset seek bar and current time
                            if (seekBar == null) {
                                // The bar is looked up again since onStop may have dropped the
                                // cached one.
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            // Set controls
                            updatePlayPauseButtons(false);
                            startTimeBlink();

                            // On stop the status is blanked unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Clear text
                                setStatusText("");
                            }
                            break;
                        }

                        case Playing: {

                            // Playing refreshes everything, including the duration and the
                            // progress poller.
                            updatePlayerControls();

                            // Set controls
                            updatePlayPauseButtons(true);
                            startTimeBlink();
                            break;
                        }

                        case Paused: {

                            // Set controls
                            updatePlayPauseButtons(false);

                            // Pausing starts the blinking time label.
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }

                    }

                    // The rows are redrawn so the playing row's state follows the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // A missing extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    // Empty text becomes the no_track placeholder; text received while stopped is
                    // blanked unless the status is already the placeholder.
                    String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setStatusText(nowPlayingText);
                }
                else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                    // Error messages replace the status text; a missing message changes nothing.
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }

            }
        }


        /**
         * Handles the manager's results: a loaded or expanded list replaces the playlist field and
         * is merged into the service, a failed load starts an expansion, and errors may stop the
         * spinner.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Load, save, and expand notifications from the playlist manager
                final String action = intent.getAction();
                if ("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                    // This is computed before the playlist field is replaced, so it compares the
                    // service's list with the previous one.
                    boolean isServiceListener = audioService != null &&
                            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                    // The modes are taken from preferences before the swap, because the loaded
                    // file may hold other settings.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist localPlaylist = Audio114199_PlaylistManager.getCurrentPlaylist();
                    if (localPlaylist != null) {

                        // Apply previously selected options
                        playlist = localPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        // Merging runs before the view refresh, so refreshPlaylistView's auto-play
                        // check sees the service's reconciled list.
                        mergePlaylist(playlist);

                        refreshPlaylistView();
                        updateModeIndicators();
                        // The loaded list is written back at once, now carrying the current
                        // shuffle and repeat modes.
                        savePlaylistState();

                        // The service is given this list when it had none or the previous one.
                        if (isServiceListener) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }

                        updatePlayerControls();

                        if (audioService != null) {
                            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {

                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }

                    }

                } else if ("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                    // With no usable saved file, the playlist is rebuilt from the resource arrays.
                    expandPlaylist();

                } else if ("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                    // Same steps as PLAYLIST_LOADED but without a save, since expandPlaylist asked
                    // the manager to save already, and the spinner is stopped afterwards.
                    boolean isServiceListener = audioService != null &&
                            (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    Playlist localPlaylist = Audio114199_PlaylistManager.getCurrentPlaylist();
                    if (localPlaylist != null) {

                        // Apply previously selected options
                        playlist = localPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        mergePlaylist(playlist);

                        refreshPlaylistView();
                        updateModeIndicators();

                        if (isServiceListener) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    stopRefreshing();

                } else if ("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                    // Nothing to do

                } else if ("com.dalvitix.dev3.englishaudiobible.Audio114199.PlaylistManager.broadcast.ERROR".equals(action)) {

                    // The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING
                    // stops the spinner, and load or save errors are ignored.
                    String statusStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_EXPANDING:

                                stopRefreshing();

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

        public class SetRingtoneReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            }
        }

    /**
     * Background scan that reconciles the cache service's entries with the playlist: it checks
     * cached files on disk, starts queued downloads and sets play states; onPostExecute redraws
     * the rows when anything changed.
     */
    final class CacheStateSyncTask extends AsyncTask
    {
        /**
         * Set by startPlaylistCacheTask before execute; every field read goes through this
         * reference.
         */
        Audio114199 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            if (isCancelled()) {
                return;
            }

            // The Boolean returned by doInBackground is unboxed; true means at least one cache
            // state changed.
            Boolean needsRefresh = (Boolean)result;
            if (needsRefresh && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Stays false unless some entry's state is changed, which keeps the list from
            // redrawing needlessly.
            boolean needsRefresh = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Bring the cache states of the playlist items up to date
                boolean offlineEnabled = CacheSettings.isCacheEnabled();
                // Both settings are read once before the loop so every item uses the same values.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a bound player the scan also marks the playing track; without one it only
                // checks files.
                if (activity.audioService != null) {

                    // The service's current item is only compared against rows when the service is
                    // playing this playlist; otherwise AudioItem.empty() stands in for it.
                    boolean selectedAlternate = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem selectedItem = selectedAlternate ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // The loop checks for cancellation before each item, so a replaced or
                        // stopped scan ends early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // The item URI is the cache key for all lookups and updates.
                        String itemKey = item.uri;
                        boolean itemEquals = item.isSameAs(selectedItem);

                        if (activity.cacheService.hasEntry(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                            // An entry marked cached stays so only while offline caching is
                            // enabled and its file name is non-empty and exists on disk; for
                            // example, with caching turned off every cached entry is cleared.
                            if (cacheItem.cached) {
                                // Marked available: check that the file still exists
                                boolean hasFile = (offlineEnabled &&
                                    (activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getPath(cacheItem.fileName)).exists()));
                                if (!hasFile) {
                                    activity.cacheService.setInCache(itemKey, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Completed download
                                boolean hasFile = (offlineEnabled && (activity.cacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    new File(activity.cacheService.getPath(cacheItem.fileName)).exists()));
                                // A finished download becomes cached when its file exists and goes
                                // back to NONE when it does not; either way the list is redrawn.
                                if (hasFile) {
                                    activity.cacheService.setInCache(itemKey, true);
                                } else {
                                    // Reset state
                                    activity.cacheService.setState(itemKey, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;
                            // With auto-download on, queued remote non-live items are started one
                            // after another during the scan.
                            if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false);
                                }
                            } else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) &&
                                    !(selectedAlternate && itemEquals)) {
                                // Clear playing or streaming states of tracks that are no longer played
                                activity.cacheService.setState(itemKey, CacheItem.CacheState.STOPPED);
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                needsRefresh = true;
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays it
                        // and PAUSED while paused; a stopped service leaves its state unchanged.
                        if (selectedAlternate && itemEquals) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(itemKey, CacheItem.CacheState.STREAMING);

                                } else {
                                    activity.cacheService.setState(itemKey, CacheItem.CacheState.PLAYING);

                                }
                                needsRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(itemKey, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a player the scan only reconciles cached files and finished
                    // downloads, with the same checks as above.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemKey = item.uri;
                        if (activity.cacheService.hasEntry(itemKey)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemKey);
                            if (cacheItem.cached) {
                                // Marked available: check that the file still exists
                                boolean hasFile = (offlineEnabled &&
                                        (activity.cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getPath(cacheItem.fileName)).exists()));
                                if (!hasFile) {
                                    activity.cacheService.setInCache(itemKey, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Completed download
                                boolean hasFile = (offlineEnabled && (activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getPath(cacheItem.fileName)).exists()));
                                if (hasFile) {
                                    activity.cacheService.setInCache(itemKey, true);
                                } else {
                                    // Reset state
                                    activity.cacheService.setState(itemKey, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Tell onPostExecute whether the list needs redrawing
            return new Boolean(needsRefresh);
        }
    }
}
