/*
 * Runs a screen that plays an audio playlist. It builds the playlist from resources or loads and
 * expands it through Audio114209_PlaylistManager, lists it in a RecyclerView, and drives playback
 * through a bound AudioService, while a started and bound AudioCacheService tracks downloaded
 * copies of tracks. Answers from the playlist manager, the player and the ringtone service arrive
 * through LocalBroadcastManager receivers. The playlist receiver takes the manager's current
 * playlist, merges it into the service and refreshes the list. onStart binds both services and
 * registers the three receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers. Shuffle and repeat modes persist in shared preferences and are pushed
 * to both the local and the service playlist.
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
 * Acts as its own click listener for the transport buttons and as the adapter's track-click and
 * track-menu listener. List rows, buttons and context menus therefore all come back into this
 * activity's own methods, chiefly playTrack, onClick, onCreateTrackContextMenu and
 * onContextItemSelected.
 */
public class Audio114209 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter
        .TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper
        .ContextItemCallback {
    private static boolean defaultFlag = true;
    /**
     * Static, so one helper instance is shared by every Audio114209 created in the process;
     * isHelperEnabled asks it with this activity and the literal key none.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text handed to setTrackTitle. It is saved and restored with the instance state, and
     * updateControls and the Stopped and now-playing branches compare it with the no_track
     * placeholder to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder when playerConnection connects and cleared in onDestroy. It is null
     * until the first bind completes, which is why nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The context menu cache actions fall back to explicit
     * AudioCacheService intents while it is still null.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each of these three receivers is non-null exactly while it is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True between the cache service connecting and either onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * At most one scan runs at a time: startPlaylistCacheTask cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track info dialog and filled in by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;
    /**
     * Scroll offset reapplied to the track info scroll view after its description is set.
     * showTrackInfo resets it to 0 for every newly fetched item, so only a recreated dialog
     * restores an older offset.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the sections of the track info dialog. They are saved and restored
     * with the instance state, and any one that is null or empty hides its heading, divider line
     * and text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is saved under GettingTrackInfo, and on
     * recreation a non-null value makes onCreate treat the dialog as showing; onPrepareDialog for
     * the progress dialog reads it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind the progress dialog. It is cancelled on destroy or when the dialog
     * is cancelled, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask loadingTask;
    /**
     * Declared volatile so a write made on one thread is seen by reads on another. hasNewHtml
     * compares an item's uri against it to decide whether a live stream gets a metadata fetch.
     */
    volatile String lastInvalidHtml;
    /**
     * Result of Playlist.isExpandable for this screen's track types and files. When true the
     * playlist is loaded, saved and expanded through the playlist manager; when false it is built
     * straight from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the playlist adapter is refreshed,
     * and it is reset to false after such an attempt.
     */
    private boolean autoPlayOnLoad;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Starts at -1 and is passed to TrackLabels.getLabel to build share text when no other text
     * could be made.
     */
    int currentTrackIndex = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound
     * request waiting on a permission. A value of -1 means nothing is pending. The group number
     * doubles as the runtime permission request code, so onRequestPermissionsResult maps codes 1
     * to 3 back to a sound type and then uses pendingRequestItem as the index.
     */
    private int pendingRequestGroup = -1;
    private int pendingRequestItem = -1;
    /**
     * Replaced on every onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast: it is created once with empty text and then given each
     * new message, so quick taps on shuffle or repeat update one toast instead of making a new one
     * per tap.
     */
    private Toast toast = null;
    /**
     * accentColor tints the play, pause, previous and next buttons, the time and title texts, and
     * the shuffle and repeat icons while those modes are active. iconColor tints the shuffle and
     * repeat icons while inactive. applyThemeColors replaces both.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * bindRequested is set before bindService is called, so onStart does not bind a second time
     * while a connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu. The ringtone, notification and alarm entries are
     * added only when their flag is true, and the handlers check the same flags again before
     * acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share action is kept in the options menu and shown as an always-visible
     * action, or removed from it.
     */
    private boolean shareMenuEnabled = true;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Next visibility that the blink runnable applies to the current-time text; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no arguments is tied to the looper of the thread that created it, here
     * the thread constructing the activity. Results posted to it from background callbacks
     * therefore run their dialog and toast work on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when absent. It is consumed once:
     * whichever of the service connection or the playlist refresh handles it first sets it back to
     * -1.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final boolean isHelperEnabled() {
        // The answer comes entirely from the shared ActivityHelper for this activity and the key
        // none.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114209_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because the receivers registered in onStart use it, and every playlist
        // manager and player answer arrives through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio114209_activity_title);
        // Initialize View variables
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout comes from a ViewStub. setInflatedId(NO_ID) lets the inflated root
        // keep the id declared in its own layout instead of taking an id from the stub. If
        // inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Looked up only while still null, the same lazy pattern updatePlayButtons follows, so
        // whichever of the two runs first fills these fields.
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
        // The previous, next, shuffle and repeat buttons all share this activity as listener;
        // onClick tells them apart by view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Initialize RecyclerView for scrolling list of tracks
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never resize the list view itself, which
        // lets it skip a full relayout when the data changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // Initialize state variables
        boolean trackInfoShowing = false;
        // A pending track info fetch counts as showing track info, which forces the zero-age
        // playlist load further down. showingTrackInfo itself takes only the saved flag.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores its argument back into statusText, so restoring the title this
            // way leaves the field unchanged.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can start the refresh spinner again if an expansion
            // was under way when the activity was recreated.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Get auto-play flag if set
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Get playlist ready to use
        autoPlayOnLoad = false;
        // While the manager is already loading or expanding, no new request is sent and the
        // PlaylistManagerReceiver handles the outcome. On a fresh start the expandable flags are
        // computed here; after recreation they came from the saved bundle.
        if (Audio114209_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is currently loading or expanding
            // Get it to set flags used by OptionsMenu callbacks
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio114209_track_types, R.array.Audio114209_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show Refresh spinner if playlist is expanding
            if (Audio114209_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // Playlist is not loading or expanding
            // Set flags that indicate playlist expander is available
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio114209_track_types, R.array.Audio114209_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist
                long maxAgeMillisecs = 86400000L;
                // A zero maximum age is passed instead whenever track info is showing or being
                // fetched, whether the flag came from the field or from a pending item.
                if (showingTrackInfo || trackInfoShowing) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Expanding playlist is not available, so playlist is created from resources now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio114209"
                        + "/" + "playlist" + "_254216_214224_114209";
                expander = expander.addTracks(this,
                        R.array.Audio114209_track_files,
                        R.array.Audio114209_track_titles,
                        R.array.Audio114209_track_descriptions,
                        R.array.Audio114209_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, not from any earlier
                // playlist instance.
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        // Makes the hardware volume keys change media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // INTERSTITIAL and BANNER AD CODE
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get device Rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // The display can be null, in which case rotation keeps its initial -1.
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Applies the accent color to the music controls; -1 takes it from the toolbar theme.
     */
    private void applyThemeColors(int desiredAccentColor) {
        // Apply accent color where desired
        if (desiredAccentColor == -1) {
            // A theme resource id of 0 means no toolbar theme is set; accentColor then keeps its
            // previous value.
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            accentColor = desiredAccentColor;
        }
        // Set desired icon color. If a toolbar theme is set,
        // use it to adjust the color value.
        iconColor = accentColor;
        int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), accentColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyColors(int toolbarBackgroundColor, int colorAccent) {
        // -1 is the sentinel for no toolbar color. Because the int for opaque white (0xFFFFFFFF)
        // also equals -1, that color cannot be applied through this path, and the same holds for
        // the accent passed on to applyThemeColors.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorAccent);
    }

    /**
     * @return the key for audio events
     */
    private static String eventKey() {
        // "Audio".toLowerCase() is "audio", so the key is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read fresh on every start so a changed preference takes effect the next time the screen
        // comes to the front.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Start playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is passed in the start intent, the same value the play intents in
            // onClick and the stream-with-cache action use.
            service.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // Started before it is bound, so the service exists before the bind, and cacheConnection
        // connects asynchronously afterwards.
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        // Register broadcast receivers
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Set up the play controls at the bottom
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status asks for a new
        // expansion, a SAVED status reloads the file, and any other status leaves the playlist as
        // it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio114209_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 * 3600 * 1000 is 86,400,000 milliseconds, one day, the same age onCreate
                // uses. The product is computed as an int and fits below the int limit of
                // 2,147,483,647 before being widened to long.
                long maxAgeMillisecs = 24 * 3600 * 1000;
                loadPlaylist(maxAgeMillisecs);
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
        // Save current list position so we can restore it later
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // INTERSTITIAL and BANNER AD CODE STARTS HERE
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager reports it is already saving or expanding.
        if (playlistExpandable) {
            if (Audio114209_PlaylistManager.isSavingOrExpanding(this)) {
            } else {
                savePlaylist();
            }
        }
        // cancel(true) asks the scan to stop; its loop checks isCancelled before each playlist
        // item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindService was called whenever bindRequested was set, so unbinding on either flag pairs
        // each bind with one unbind. onServiceDisconnected clears serviceBound but leaves
        // bindRequested set, so that case still unbinds. Both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart binds the cache service on every start without checking a flag, so it is unbound
        // on every stop.
        unbindService(cacheConnection);
        cacheBound = false;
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
        // Nulling seekBar also ends the one-second progressUpdater loop, because that runnable
        // neither updates nor reposts itself without a seek bar. titleView and seekBar are looked
        // up again by the next setTrackTitle or updateControls.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner(); // hide the refresh spinner if needed
    }

    @Override
    protected void onDestroy() {
        // A fetch still running after destroy would otherwise call back into a finished activity;
        // cancelling it and clearing pendingItem prevents that callback from showing dialogs.
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stops the blink ticks so the timer no longer toggles the time view of a finished
        // activity.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when set; onCreate's getParcelable then returns null, so no fetch is
        // resumed.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists.
        // Otherwise the key is absent and onCreate falls back to 0.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // audioService can still end up null at this point, and every step below checks it
            // before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                // A paused track on this playlist makes the current time blink straight away,
                // matching what the Paused broadcast does later.
                if (isPlayingCurrentPlaylist() == true) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        // Blink the current time while paused
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            // Ensure playlist is synced with service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Refresh list
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A requested track is started only when the service is stopped, or paused on a
                // different playlist. Example: launched with AutoPlayTrack 3 while paused on this
                // same playlist, nothing restarts. The request is cleared either way, and so is
                // autoPlayOnLoad.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else {
                    if (autoPlayOnLoad) {
                        playTrack(0);
                        autoPlayOnLoad = false;
                    }
                }
            }
            // The icons follow the saved preferences rather than the service, so they agree with
            // onPrepareOptionsMenu.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects audio_cache.dat first, then loads Audio114209_cache.dat for merging. Only
            // after that does the scan compare the playlist against the cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio114209_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheHelper is dropped together with the binding.
            cacheHelper = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Without a connected cache service nothing starts. refreshPlaylistAdapter calls this too,
        // so a scan started before the connection completes simply waits for the next call.
        if (audioCacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }


    /**
     * Timer to make current time blink
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time, the second shows it,
            // and so on. stopBlinking forces it visible again.
            if (currentTimeView != null) {
                if (blinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time every second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself one second later only while the service reports playing, so the loop
            // ends on its own after a pause or stop; updateControls starts it again. A position of
            // -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Before the intent is sent, the manager is given, through setCurrentPlaylist, an empty
     * playlist shell with the same path, load mode, modes and id as the resource-built playlist.
     * The intent then carries only resource ids, the file name and the save-after flag, and the
     * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void requestPlaylistExpand() {
        // Expand playlist using IntentService
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio114209_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio114209"
                + "/" + "playlist" + "_254216_214224_114209";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = this.getClass().getName();
        Audio114209_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio114209_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio114209_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio114209_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio114209_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio114209_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void refreshPlaylistAdapter() {
        // Without a list view there is nothing to show or scroll, so auto-play is also skipped.
        if (trackList == null) {
            return;
        }
        // If adapter is not initialized, set it with the playlist
        PlaylistAdapter adapter;
        // The first call creates the adapter; later calls swap the playlist into the existing one,
        // keeping the adapter instance.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio114209));
        } else {
            // Refresh list
            adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Every new or replaced playlist starts a fresh cache scan.
        startPlaylistCacheTask();
        // Return to list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play follows the same rule as the service connection: play when the service is
        // stopped, or paused on another playlist. An explicit track index wins over track 0. With
        // neither requested the method returns before autoPlayOnLoad is touched.
        if (playlist != null && audioService != null) {
            // Auto-play only if requested
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (isCurrentPlaylist == false) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnLoad) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (isCurrentPlaylist == false) {
                        playTrack(0);
                    }
                }
            } else {
                return;
            }
            autoPlayOnLoad = false;
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        // Negative indexes, which the adapter may report for rows without a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        // Record the event
        eventKey();
        getString(R.string.Audio114209_activity_title);
        // Every start from the list is counted as an Audio / Play event for this screen.
        Analytics.trackEvent("Audio", "Play", "Audio114209");
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set before anything else, so the adapter and the service see
            // the same selection.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // When the adapter has no item at the index nothing is played, although the playlist's
        // current index has already moved.
        if (item == null) {
            return;
        }
        // Play track using the service
        if (audioService != null) {
            // The whole playlist is pushed to the service on each play, so the service always
            // works on this activity's playlist object afterwards.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // If the service is not bound yet, the play intent itself is used to bind, and
            // playerConnection refreshes the controls when it connects.
            if (!serviceBound) {
                bindRequested = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }
    // Saved Preferences names
    private static String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static String REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        // The file is named after a shared audio-activity key rather than this class, so these
        // modes are stored in one place under that name.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then persists it with
     * commit, which writes synchronously. The toast appears only for a non-empty explanation; the
     * options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String explainBehavior) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Save as app preference for future track loads
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (explainBehavior != null && explainBehavior.length() > 0) {
            showToast(explainBehavior);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String explainBehavior) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local playlist every time, even if it was already in
            // shuffle mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports that its
                // order differs from the local playlist, or when there is no local playlist.
                boolean needsShuffle = false;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist) == false) {
                        needsShuffle = true;
                    }
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // Save as app preference for future track loads
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (explainBehavior != null && explainBehavior.length() > 0) {
            showToast(explainBehavior);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf either returns a constant or throws IllegalArgumentException, so
            // repeatMode can be null afterwards only if prefs itself was null. An absent key
            // yields OFF.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // As with repeat, valueOf never returns null, so the fallbacks below apply only
            // without preferences; an absent key yields SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION (-1), for example when no row is fully visible, is stored
            // as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        // The playback state is stored by enum name next to the current track
                        // index, in the same file as listIndex.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced to always show as an action with the share icon, or removed
        // from the menu when sharing is disabled.
        if (shareMenuEnabled == true) {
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
        // refreshMenuItem is held only while the refresh action exists. A spinner requested before
        // the menu existed is started now, which resets the deferred flag.
        if (needRefreshAction == true) {
            // Hold a reference to the refresh Action
            // so we can start/stop a spinner when playlist is refreshed
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check current shuffle mode
                int currentItemId = R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentItemId = R.id.shuffle_mode_off;
                }
                MenuItem currentItem = subMenu.findItem(currentItemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check current repeat mode
                int currentItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat off is the preselected item; ONE_TRACK and ALL_TRACKS move the check to
                // their own entries.
                switch (repeatMode) {
                    case ONE_TRACK:
                        currentItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem currentItem = subMenu.findItem(currentItemId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items left unhandled fall through to super.onOptionsItemSelected. That includes both
        // shuffle choices, which never set handled, and the repeat choices when there is no
        // playlist, since those change nothing.
        boolean handled = false;
        switch (itemId) {
            case R.id.refresh:
                handled = true;
                // Refresh playlist if it is expandable
                savePlaybackState();
                requestPlaylistExpand();
                // Track this event
                eventKey();
                getString(R.string.Audio114209_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio114209");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                handled = true;
                String shareText = "";
                // With a service track, the text is listening_to with the now-playing text (unless
                // that is the no_track placeholder), followed by a space and the uri for remote
                // items. Otherwise the playlist's current item is described. An empty result falls
                // back to a label for currentTrackIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeItem(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareText);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False without a service or a local playlist; otherwise it reports whether Playlist.isSameAs
     * matches the service's playlist against ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(servicePlaylist);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(index) == false) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 (track info) is added only when an item exists at the index.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled == true) {
            // Ringtone entries need telephony; notification and alarm entries do not.
            if (hasTelephony() == true) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled == true) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled == true) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        // The last argument tells the adapter whether this row is the track the service currently
        // has loaded from this playlist.
        PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index));
        if (shareEnabled == true) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        String shareText;
        int itemIndex = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (ringtoneEnabled == true) {
                    // Sound requests go through two gates: write-settings permission first, which
                    // returns through onActivityResult, then storage permission, which ends in
                    // setAsSound.
                    if (canWriteSettings() == true) {
                        ensureStorageAccess(1, itemIndex);
                    } else {
                        ensureWriteSettingsAccess(1, itemIndex);
                    }
                }
                break;
            case 2: // Notification Sound
                if (notificationEnabled == true) {
                    if (canWriteSettings() == true) {
                        ensureStorageAccess(2, itemIndex);
                    } else {
                        ensureWriteSettingsAccess(2, itemIndex);
                    }
                }
                break;
            case 3: // Alarm Sound
                if (alarmEnabled == true) {
                    if (canWriteSettings() == true) {
                        ensureStorageAccess(3, itemIndex);
                    } else {
                        ensureWriteSettingsAccess(3, itemIndex);
                    }
                }
                break;
            case 4: // Share Item
                if (shareEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            shareText = describeItem(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    shareText);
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
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemIndex);
                    if (currentItem != null) {
                        currentItem.type.isLiveStream();
                        // Show a progress dialog in the meantime
                        pendingItem = currentItem;
                        // showDialog creates the progress dialog once and calls onPrepareDialog on
                        // every show. That prepare step reads pendingItem to start the fetch, so
                        // pendingItem must be set before this call.
                        showDialog(3);
                    }
                }
                break;
            case 11: // Start stream in service with cache enabled
                // Only works if there is an active playlist
                if (playlist == null) {
                    break;
                }
                AudioItem currentItem = playlist.getItem(itemIndex);
                if (currentItem == null) {
                    break;
                }
                // Only works for stream items that are not live streams
                if (currentItem.isDownloadable() == false) {
                    break;
                }
                if (currentItem.type.isLiveStream()) {
                    break;
                }
                // Start stream in service
                int requestCode = RequestCodes.next();
                Playlist activePlaylist = playlist;
                String description = currentItem.title;
                Intent serviceIntent = new Intent(
                        "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this,
                        AudioService.class);
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        itemIndex);
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The service intent names the playlist by id and carries the manager's action
                // prefix and a load intent, so the playlist can be reloaded from its file when the
                // intent fires later.
                if (activePlaylist != null) {
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                            activePlaylist.id);
                }
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio114209_PlaylistManager.getActionPrefix());
                if (description != null && description.isEmpty() == false) {
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", description);
                }
                Intent loadIntent = Audio114209_PlaylistManager.createLoadIntent(this,
                        "Audio114209_playlist.json");
                // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, PendingIntent.FLAG_IMMUTABLE));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                        serviceIntent, PendingIntent.FLAG_IMMUTABLE);

                if (autoPlayIntent != null) {
                    // With a bound cache service the download is started directly; otherwise a
                    // DOWNLOAD intent carries the same uri and auto-play intent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(currentItem.uri, false, true,
                                autoPlayIntent);
                    } else {
                        serviceIntent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                currentItem.uri);
                        // Auto-play with the given intent once downloaded
                        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                autoPlayIntent);
                        startService(serviceIntent);
                    }
                    // Record that we played the stream (started downloading)
                    eventKey();
                    getString(R.string.Audio114209_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio114209");
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 12: // Download stream in service
                // Only works if there is an active playlist
                if (playlist == null) {
                    break;
                }
                currentItem = playlist.getItem(itemIndex);
                if (currentItem == null) {
                    break;
                }
                // Only works for stream items that are not live streams
                if (currentItem.isDownloadable() == false) {
                    break;
                }
                if (currentItem.type.isLiveStream()) {
                    break;
                }
                // Download stream in service
                if (audioCacheService != null) {
                    // Same checks as the case above, but without auto-play once the download
                    // finishes.
                    audioCacheService.download(currentItem.uri, false);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                            currentItem.uri);
                    downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 13: // Cancel the download of the selected track
                // Only works if there is an active playlist and a running service
                if (playlist == null) {
                    // Returning true consumes the selection even when nothing could be done.
                    return true;
                }
                if (audioCacheService == null) {
                    return true;
                }
                currentItem = playlist.getItem(itemIndex);
                if (currentItem != null) {
                    audioCacheService.cancelDownload(currentItem.uri);
                }
                break;
            case 14: // Play the selected track
                playTrack(itemIndex);
                // Record the event
                eventKey();
                getString(R.string.Audio114209_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114209");
                break;
            case 15: // Play the selected track
                playTrack(itemIndex);
                // Record the event
                eventKey();
                getString(R.string.Audio114209_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114209");
                break;
            case 16: // Pause the selected track
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause acts only when the service plays this playlist and the selected
                        // row is its current track; any other row is ignored.
                        if (playlist.isSameAs(servicePlaylist) == true) {
                            // Only if the selected track is the current one
                            if (playlist.isCurrentIndex(itemIndex) == true) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 17: // Stop the selected track
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Stop follows the same rule as pause: same playlist and current row only.
                        if (playlist.isSameAs(servicePlaylist) == true) {
                            // Only if the selected track is the current one
                            if (playlist.isCurrentIndex(itemIndex) == true) {
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 18: // Rewind the selected track
                boolean needsStop = false;
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // For the current track, playback seeks to 0 and the stored cache progress
                        // is reset. For any other row only the cache progress is reset, which
                        // needs the cache service. The list refreshes only when something was
                        // reset.
                        if (playlist.isSameAs(servicePlaylist) == true
                                && playlist.isCurrentIndex(itemIndex) == true) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex),
                                        0);
                            }
                            needsStop = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            needsStop = true;
                        }
                        if (needsStop == true) {
                            // Refresh the list of items
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19: // Remove stream from cache
                // Only works if there is an active playlist
                if (playlist == null) {
                    return true;
                }
                currentItem = playlist.getItem(itemIndex);
                if (currentItem != null) {
                    // Deletes through the bound service when available, otherwise through a DELETE
                    // intent for the same uri.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(currentItem.uri);
                    } else {
                        Intent deleteIntent = new Intent(
                                "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                currentItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * ensureStorageAccess() checks if the WRITE_EXTERNAL_STORAGE permission has been granted  and requests permission if necessary.
     *
     * @param group
     * @param item
     */
    private void ensureStorageAccess(int group, int item) {
        // The pending request is recorded first, because the rationale dialog and the permission
        // result both finish later and need the group and index.
        pendingRequestGroup = group;
        pendingRequestItem = item;
        if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            // See if we need to show the rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale dialog, then request the permission
                String permissionExplanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionExplanation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                String[] permissionNames = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The group number serves as the request code, which is how
                                // onRequestPermissionsResult knows which sound type to set.
                                ActivityCompat.requestPermissions(Audio114209.this, permissionNames, pendingRequestGroup);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestGroup = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                    }
                });
                return;
            } else {
                // Don't show a rationale dialog, just request the permission
                String[] permissionNames = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissionNames, group);
                return;
            }
        }
        // Storage access permission is granted, so proceed
        switch (group) {
            case 1:
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(item, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; a back
     * press or outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String permissionExplanation, DialogInterface.OnClickListener onUserAction, DialogInterface.OnCancelListener onCancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(permissionExplanation);
        builder.setPositiveButton(android.R.string.ok, onUserAction);
        builder.setNegativeButton(android.R.string.cancel, onUserAction);
        builder.setOnCancelListener(onCancel);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingRequestGroup = -1;
        pendingRequestItem = -1;
    }

    /**
     * ensureWriteSettingsAccess() asks the user to grant the WRITE_SETTINGS permission.
     *
     * @param group
     * @param item
     */
    private void ensureWriteSettingsAccess(int group, int item) {
        pendingRequestGroup = group;
        pendingRequestItem = item;
        String permissionExplanation = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionExplanation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own entry on the write-settings screen.
                        // The result returns through onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestGroup = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestGroup = -1;
                pendingRequestItem = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is granted at install time, so it is
        // reported as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Both fields are cleared at once, on the calling thread. The dialog work is posted to the
        // handler, since this may be called from a fetch callback.
        loadingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a fresh one and prepares it again.
                    removeDialog(3);
                    StringBuilder text;
                    if (metadata != null) {
                        // This is a reference comparison. Only the shared instance from
                        // ShoutcastMetadata.empty() counts as no metadata; any other object is
                        // formatted field by field.
                        if (metadata != ShoutcastMetadata.empty()) {
                            text = new StringBuilder("");
                            String eol = System.getProperty("line.separator");
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song title, for example "Track A" + eol + eol + "Song
                            // B".
                            if (metadata.getSongTitle().length() > 0) {
                                text.append(item.title);
                                text.append(eol);
                                text.append(eol);
                                text.append(metadata.getSongTitle());
                                trackInfoTitle = text.toString();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            text = new StringBuilder("");
                            // A status of 0 reads as offline and any other value as online; the
                            // listener counts and bitrate follow, one per line.
                            String status = getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                            text.append(status);
                            text.append(eol);
                            text.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                            text.append(eol);
                            text.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                            text.append(eol);
                            text.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                            text.append(eol);
                            text.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                            trackInfoShoutcast = text.toString();
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden for every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The trackInfo fields are all assigned before this call, because
                    // onPrepareDialog copies them into the view.
                    showDialog(2);
                    // Logs whether the item's uri differs from the last uri marked invalid.
                    if (hasNewHtml(item.uri) == false) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                }
            });
        }
    }

    private boolean hasNewHtml(String html) {
        // Returns true only for a non-null value unlike lastInvalidHtml. Example: with
        // lastInvalidHtml null and uri "x", "x".equals(null) is false, so the result is true; a
        // null uri always gives false.
        if (html != null) {
            String badHtml = this.lastInvalidHtml;
            if (html.equals(badHtml) == false) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // Track Info Dialog.
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState both
                // read it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is not shown again
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: // Progress dialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling only has an effect while a fetch is running; it then drops
                        // the task, the pending item and the dialog.
                        if (loadingTask != null) {
                            loadingTask.cancel(true);
                            loadingTask = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled in when the dialog is not meant to be showing or the view was
                // never inflated.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section below follows one rule: heading, divider line and text are shown
                // together when the value is non-empty and hidden together otherwise.
                View title = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                title = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                title = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                title = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                title = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (title != null) {
                        title.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out;
                            // ScrollView.scrollTo clamps to the current content height, so an
                            // earlier call could be cut short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (title != null) {
                        title.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem itemToDownload = pendingItem;
                if (itemToDownload != null) {
                    // Live streams get a metadata fetch. A uri equal to lastInvalidHtml skips the
                    // fetch and shows the dialog at once with the shared empty metadata.
                    if (itemToDownload.type.isLiveStream()) {
                        if (hasNewHtml(itemToDownload.uri) == false) {
                            showTrackInfo(itemToDownload, ShoutcastMetadata.empty());
                        } else {
                            pendingItem = itemToDownload;
                            TrackInfoLoader.ResultListener callback = new Audio114209TrackDownloadListener(this, itemToDownload);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            loadingTask = metadataTask;
                            metadataTask.execute(itemToDownload.uri);
                        }
                    } else {
                        pendingItem = itemToDownload;
                        final MetadataCallback callback = new Audio114209TrackInfoCallback(this, itemToDownload);
                        // Bundled assets are read locally; every other item gets a RemoteInfoTask
                        // on its uri.
                        if (itemToDownload.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            loadingTask = assetTask;
                            try {
                                // Open the audio asset file
                                String assetPath = itemToDownload.uri;
                                // Asset uris are relative to the playlist folder when the playlist
                                // has one, for example folder "a" and uri "b.mp3" give "a/b.mp3".
                                String assetFilesDir = playlist != null ? playlist.folder : null;
                                if (assetFilesDir != null && !"".equals(assetFilesDir)) {
                                    assetPath = assetFilesDir + "/" + assetPath;
                                }
                                // AssetManager.openFd throws IOException when the asset is missing
                                // or stored compressed.
                                AssetFileDescriptor fs = getAssets().openFd(assetPath);
                                assetTask.execute(fs);
                            } catch (IOException ioe) {
                                // On failure the task and pending item are cleared and the
                                // progress dialog is removed.
                                ioe.printStackTrace();
                                loadingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hide progress dialog
                                            removeDialog(3);
                                            // Show user an error message
                                            String msg = getString(R.string.could_not_show_track_info, itemToDownload.title);
                                            Toast.makeText(Audio114209.this, msg,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            loadingTask = remoteTask;
                            remoteTask.execute(itemToDownload.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        // Without a pending item, the failure task is posted to the handler and
                        // the error is logged to analytics.
                        handler.post(new Audio114209TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                // If we got WRITE_SETTINGS permission, continue on to ensure storage access
                if (canWriteSettings() == true) {
                    if (pendingRequestGroup != -1 && pendingRequestItem != -1) {
                        ensureStorageAccess(pendingRequestGroup, pendingRequestItem);
                    }
                } else {
                    // No settings change access was granted
                    pendingRequestGroup = -1;
                    pendingRequestItem = -1;
                }
                break;
        }
        // The base class sees every result, including request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only a TelephonyManager that reports PHONE_TYPE_NONE rules telephony out; a missing
        // manager still counts as telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    private void setAsSound(int index, final int type) {
        // Nothing is sent unless external storage is mounted. The live-stream and telephony checks
        // below stop the request with a toast naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get selected item from playlist
                AudioItem item = null;
                if (playlist.isValidIndex(index) == true) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams can't be saved as a sound
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Don't set a ringtone on a device without telephony
                    if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Set ringtone using the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String soundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types used by the sound actions have names; every call in
        // this class passes one of them.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private String describeItem(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String narratedBy = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasNarrator = (narratedBy != null && narratedBy.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album, artist and year are joined in that order inside parentheses, skipping
                // empty ones. Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)".
                // A remote item then gets a space and its uri appended.
                if (hasAlbum || hasNarrator || hasYear) {
                    shareText = trackTitle + " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasNarrator) {
                            shareText += ", " + narratedBy;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasNarrator) {
                        shareText += narratedBy;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                } else {
                    shareText = trackTitle;
                }
                if (item.isRemote() == true) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            } else {
                // An item without a title is described by its uri alone. The result is always
                // wrapped in the listening_to format, even when it is empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play track using the service
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                // Play starts the playlist's current index, or 0 without a playlist. Unlike
                // playTrack it does not reset auto-resume or bind the service.
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                // Record the event
                eventKey();
                getString(R.string.Audio114209_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114209");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause track using the service
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop track using the service
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are sent to it. Otherwise
            // only the local selection moves and the list is redrawn; nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    // Refresh list
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle repeat mode: off, one track, all tracks
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step.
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
    }

    private void showRefreshSpinner() {
        // Expanding the refresh item's action view starts the spinner. Without a menu the request
        // is deferred and onCreateOptionsMenu picks it up.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        // Menu not created yet, so start the spinner once it is
        startProgressWhenReady = true;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu, so a deferred spinner request is dropped as well.
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls only when the service plays this playlist; any other case falls
            // through to the reset below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // status is stored, or the no_track placeholder is showing.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener replaces the old one on each call. User drags seek the service
                // only while it plays this playlist, but the time text follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Stopping the blink leaves the time visible after the reset.
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED, which adopts the playlist, or
        // PLAYLIST_NOT_LOADED, which starts an expansion, both through PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.action.LOAD",
                null, this, Audio114209_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio114209_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.action.SAVE",
                null, this, Audio114209_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio114209_playlist.json");
        // The intent carries only the file name, so the playlist is handed over through
        // setCurrentPlaylist before the service starts.
        Audio114209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only when playing and the service plays this playlist; when both buttons
        // exist, exactly one of them is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only switches the tint to the accent and keeps the current drawable. Every
            // other mode restores the shuffle drawable with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF uses the plain icon with the inactive tint. ONE_TRACK switches to the repeat-one
            // icon and ALL_TRACKS to the plain icon, both ending tinted with accentColor.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are dropped, which is how mode changes made from the menu stay
        // silent.
        if (message != null && message.length() > 0) {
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
     * These three setters find their view lazily and cache it. setTrackTitle records statusText
     * even when no title view exists.
     */
    private void setTotalTime(String time) {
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

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Forces the time visible after stopping, so a stop between ticks never leaves it hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCacheFilePresent(String cacheName) {
        // True only with a connected cache service, a non-empty name and an existing file at that
        // path.
        return audioCacheService != null && cacheName != null && cacheName.length() > 0
                && new File(cacheName).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void mergeWithServicePlaylist(Playlist mergePlaylist) {
        if (audioService != null && mergePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before the matching checks below.
                Playlist.prepare();
                // If the service's playlist does not match the new one, it must at least be
                // isSameAs it, or the merge stops without touching the service. The service's
                // index is reused when it still points at the service's current item. Otherwise
                // the item is searched in the new list, first as an item and then by uri. Example:
                // the playing track moved from 4 to 6, so indexOf finds 6.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(mergePlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Find the current track index
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = mergePlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = mergePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (mergePlaylist.isValidIndex(position)) {
                        mergePlaylist.setCurrentIndex(position);
                    }
                }
                // Keep the service's player state
                mergePlaylist.playbackState = audioService.getState();
            }
            // When the service had no playlist, the new one is handed over directly without any
            // index matching.
            audioService.setPlaylist(mergePlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final boolean isRootActivity() {
        // Tells the base activity this screen is not the root of the app.
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentPlaylist is computed before the field is replaced, so it compares the
                // service against the previous local playlist. It is true when the service has no
                // playlist or is playing that previous one.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isCurrentPlaylist = true;
                    } else if (audioService.getPlaylist().isSameAs(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio114209_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever the loaded file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The adopted playlist is saved back through the manager after loading.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        // isCurrentPlaylist can only be true when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() == true) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                // Blink the current time while paused
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion; that answer comes
                // back as PLAYLIST_EXPANDED.
                requestPlaylistExpand();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as after a load, except that nothing is saved here, and the
                // spinner is hidden at the end.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isCurrentPlaylist = true;
                    } else if (audioService.getPlaylist().isSameAs(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio114209_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner(); // hide the refresh spinner
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws for a name that is not one of its constants.
                    // Only ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner(); // hide the refresh spinner
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service is playing this activity's
            // playlist.
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The state is parsed with PlaybackState.valueOf, which throws for an unknown
                // name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button early and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On a stop, a real track title is blanked, while the no_track placeholder is
                    // left showing.
                    case Stopped:
                        // Reset Seekbar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Reset Status
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing goes through updateControls, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder. A text that arrives while the service is
                // stopped and a real title is showing blanks the title instead. Example: "X"
                // arrives while stopped with "Y" shown, so the title becomes "".
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors are shown in the title line, replacing the track name until the next
                    // update.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // AsyncTask to ensure cache files are valid.
    final class CacheSyncTask extends AsyncTask {
        Audio114209 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the scan changed something and was not cancelled.
            if (!isCancelled() && changed && activity.trackList != null) {
                // Refresh list
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activePlaylist = activity.playlist;
            boolean changed = false;
            if (activePlaylist != null && activity.audioCacheService != null) {
                AudioCacheService service = activity.audioCacheService;
                // When syncing is off, every cached entry counts as missing and is cleared.
                // Example: cached true with doSyncFiles false makes !(false && ...) true, so
                // setInCache(false) runs.
                boolean doSyncFiles = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrentItem is only acted on together with isCurrentPlaylist, so the empty
                    // item placeholder never marks a row as playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (service.hasEntry(itemUri)) {
                            // If downloaded, ensure cache file exists (and vice versa), auto-correct.
                            CacheItem cacheItem = service.getItem(itemUri);
                            if (cacheItem.cached) {
                                if (!(doSyncFiles && activity.isCacheFilePresent(cacheItem.fileName))) {
                                    service.setInCache(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set cache state based on availability of item
                                if (doSyncFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    service.setInCache(itemUri, true);
                                } else {
                                    service.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading only when auto-download is enabled,
                            // and only for downloadable items that are not live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Start downloading it
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    service.download(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                // Ensure it is not set to PLAYING or STREAMING
                                service.setState(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item is marked STREAMING or PLAYING while it plays, PAUSED
                        // while paused, and left as it is when the service is stopped.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    // Indicate STREAMING
                                    service.setState(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    // Indicate PLAYING
                                    service.setState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                // Indicate PAUSED
                                service.setState(itemUri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playing marks are not
                    // touched.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (service.hasEntry(itemUri)) {
                            CacheItem cacheItem = service.getItem(itemUri);
                            if (cacheItem.cached) {
                                if (doSyncFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                service.setInCache(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (doSyncFiles && activity.isCacheFilePresent(cacheItem.fileName)) {
                                    service.setInCache(itemUri, true);
                                } else {
                                    service.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True while the track info dialog should be shown. It is saved and restored, and cleared by
     * the dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist. It may be the very object the service holds after adoption
     * or playTrack, and it is replaced whenever a load or expansion arrives.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheHelper;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu contains the refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the menu existed; onCreateOptionsMenu starts it and
     * the show and hide methods clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
}
