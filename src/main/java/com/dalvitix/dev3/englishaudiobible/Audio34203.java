/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and cached files. The playlist is either built at once
 * from resource arrays or, when those arrays make it expandable, loaded, expanded and saved by
 * Audio34203_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into
 * currentPlaylist. onStart binds both services and registers three receivers, and onStop undoes
 * each of those steps, so the two must stay paired. Shuffle and repeat choices persist in
 * SharedPreferences and are pushed to both the activity's playlist and the service's, while
 * context menu groups route per-track actions.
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
import android.widget.AdapterView;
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
 * The activity itself is the click listener for every player control wired in onCreate.
 * PlaylistAdapter and ContextMenuHelper call back into it for row taps, row menus and menu items,
 * so all list interaction comes back to the methods below.
 */
public class Audio34203 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Index handed to TrackLabels.getLabel when share text has to fall back to a generic label;
     * starts at -1.
     */
    int currentTrackIndex = -1;
    /**
     * Last primary color from applyColors other than -1; it is also painted on the control bar
     * background.
     */
    private int accentColor;
    /**
     * Permission request in flight. The type is one of the PERMISSION_REQUEST_* codes and the
     * track is a playlist index, and both stay -1 when nothing is pending. They outlive the
     * rationale dialog, the system prompt and the system settings screen, so the result handlers
     * know which track and sound type to set.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed in onStart from PodcastPreferences, so a changed default play mode takes effect on
     * the next start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so quick taps on shuffle or repeat change the
     * shown text instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and updatePlaybackUi and
     * the receiver compare it with the no_track string to decide whether the now-playing text may
     * replace what is shown.
     */
    private String statusText;
    /**
     * At most one scan runs: startPlaylistCacheTask cancels the previous task before starting
     * another, and onStop cancels it outright.
     */
    private Audio34203.CacheSyncTask cacheSyncTask;

    /**
     * Local broadcasts reach only receivers in this process. The manager is fetched in onCreate,
     * before onStart registers anything on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags gate the per-track context menu entries and their handlers. With these defaults
     * only sharing is offered, and the ringtone, notification and alarm groups are neither added
     * nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item is forced into the action bar with its own icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Decided by Playlist.isExpandable from the track type and file arrays and kept across
     * recreation. When true, the list is managed by Audio34203_PlaylistManager, which onRestart
     * and onStop contact, instead of being built locally.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu is created, or when the refresh item was removed; startRefreshAnimation
     * then only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu. It is restored from state, or else set from
     * playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * A refresh spinner asked for before refreshMenuItem existed; onCreateOptionsMenu starts it
     * once the item is found.
     */
    private boolean refreshPending;
    /**
     * Request to play track 0 once both the playlist and the service are ready; it is reset to
     * false on every create.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected first sees both a playlist and a service consumes
     * it and sets it back to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * The list shown by the adapter. onServiceConnected and the playlist manager broadcasts may
     * replace it with another instance, so other code must not hold on to an old reference.
     */
    private Playlist currentPlaylist;

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34203_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, a fresh ad is loaded into contentAdLayout, the same slot onCreate
     * fills.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the view in stages: it inflates and wires the control bar, sets up the list, restores
     * dialog and refresh state from the bundle, then gets the playlist either synchronously from
     * resources or asynchronously through the playlist manager. Services are not bound here but in
     * onStart, so audioService is still null and auto-play is left to whichever callback later
     * sees both pieces.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers receivers on it and runs after onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio34203_activity_title);

        // The controls live in a ViewStub, so nothing below can find the play, pause or seek views
        // until it is inflated. With View.NO_ID as the inflated id, the inflated root keeps the id
        // from its own layout rather than having one set.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Lookups are cached in fields that updatePlayPauseButtons reuses. Every control is
        // optional and is wired only when the layout has it.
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

        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }

        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so row updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info fetch was still running at save time; used below to choose the
        // playlist load age.
        boolean trackInfoLoading = false;

        // Each key here must match what onSaveInstanceState writes. A missing key yields false,
        // null or the given default, which is how a fresh start is told apart.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // GettingTrackInfo is written only while a fetch is in progress, so its presence alone
            // marks a fetch to resume.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoLoading = true;
            } else {
                trackInfoLoading = false;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shown at once, so the last title stays visible until the audio service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle, this instance decides how to get the playlist. When the
        // manager is already loading or expanding, the activity only waits for its broadcast.
        if (!Audio34203_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio34203_track_types, R.array.Audio34203_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Age limit handed to the LOAD request. It is normally one day, 24 * 60 * 60 *
                // 1000 = 86,400,000 ms, but 0 when the track info dialog is up or its fetch was
                // running.
                long maxAge = showingTrackInfo || trackInfoLoading ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists need no service: the expander reads the four resource
                // arrays and builds the playlist here, synchronously.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // This path must match the one used in expandPlaylist so that isSameAs can
                // tie a built list to an expanded or saved one.
                expander.path = "Audio34203/playlist_254216_214224_34203";

                // addTracks returns the expander to keep using, so its result replaces the local.
                expander = expander.addTracks(this, R.array.Audio34203_track_files,
                        R.array.Audio34203_track_titles,
                        R.array.Audio34203_track_descriptions,
                        R.array.Audio34203_track_types);

                // Shuffle and repeat come from the saved player prefs, and the id is the class
                // name, the same values expandPlaylist gives its expander.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                currentPlaylist = expander.build();

                // Attaches the adapter, starts the cache scan and restores the scroll position for
                // the list just built.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start expandability is computed here; after recreation the saved value is
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio34203_track_types, R.array.Audio34203_track_files);

                needRefresh = playlistExpandable;
            }

            // Only an expand shows the spinner, not a load. With no menu yet, this just sets
            // refreshPending.
            if (Audio34203_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Control tints used until a theme or applyColors supplies colors. primaryColor marks active
     * controls, and secondaryColor marks the shuffle and repeat indicators when their mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Resolves the two tint colors and paints every control the layout contains. -1 means read the
     * text color of the toolbar theme; any other value is used as the primary color itself.
     * Because -1 is also the int value of opaque white (0xFFFFFFFF), that color always takes the
     * theme path. If no toolbar theme exists on the -1 path, primaryColor keeps its previous
     * value.
     */
    private void applyThemeColors(int primary) {

        if (primary == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primary = theme;
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, primary));
            }
        } else {
            primaryColor = primary;
        }

        // Without a toolbar theme the inactive color equals the active one. With a theme,
        // ThemeUtils derives an inactive shade from primaryColor.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int secondary = theme;
            secondary = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, secondary), primaryColor);
            secondaryColor = secondary;
        }

        // Each view is looked up by id and skipped when missing, so a control layout lacking some
        // buttons still works.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        time = (TextView) findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
    }

    /**
     * The first color, unless it is -1, fills the control bar background. The second becomes the
     * foreground primary in applyThemeColors, so the bar and its icons take different colors. With
     * primary -1 the background is left alone.
     */
    @Override
    protected final void applyColors(int primary, int secondary) {
        if (primary != -1) {
            accentColor = primary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(accentColor);
            }
        }
        applyThemeColors(secondary);
    }

    /**
     * Lower-cases the activity type into "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the three local receivers, and onStop
     * reverses each of these. The null checks and binding flags keep a repeated onStart from
     * registering or binding twice.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding marks a bind in flight, so a second onStart before onServiceConnected
        // does not bind the same connection again.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection fills
            // audioService when it connects.
            Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers exactly once.
        if (audioServiceReceiver == null) {

            // CATEGORY_DEFAULT is added to each filter. An action listed here has an effect only
            // if the matching receiver's onReceive also dispatches it.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before any service connects, so it normally shows the empty state;
        // onServiceConnected calls it again once the service is there.
        updatePlaybackUi();
    }

    private int lastRotation = -1;

    /**
     * When the activity comes back from the stopped state, an expandable list is refreshed from
     * the manager. It is re-expanded when its status is EXPANDED, reloaded with the one-day age
     * limit when SAVED, and otherwise left alone.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.refresh();

            PlaylistStatus status = Audio34203_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * The scroll position and playback state are written on every pause, since a paused activity
     * may be destroyed without further callbacks.
     */
    @Override
    protected void onPause() {

        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * True from a bindService call until onStop; playTrack also sets it when it binds.
     */
    private boolean serviceBinding = false;

    /**
     * Saves an expandable list, then releases the sync task, both service bindings, the three
     * receivers and the cached views. The save is skipped while the manager is saving or
     * expanding, because an expand request already asks it to save afterwards
     * (SAVE_AFTER_EXPANDING).
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio34203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling here stops the scan loop at its next isCancelled check and keeps
        // onPostExecute from redrawing rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // flag check. Both flags are cleared so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache connection unconditionally, so it is unbound unconditionally
        // too.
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

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping trackTitleView makes the next updatePlaybackUi look the view up again and
        // refill the title from the service's now-playing text. updatePlaybackUi also finds the
        // seek bar again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and clears its item. It also drops the service reference and
     * stops the blink timer, so nothing touches this activity's views after it is gone.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, refresh and title state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only during a fetch, so onCreate can infer from its absence that no fetch was
        // running.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing. Otherwise the key
        // is left out, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {

            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and then save it
     * to Audio34203_playlist.json. Before the service starts, an expander with path, modes and id
     * but no tracks is given to the manager as its current playlist. The result arrives later as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio34203_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio34203/playlist_254216_214224_34203";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Audio34203_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio34203_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio34203_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio34203_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio34203_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34203_playlist.json");
        // SAVE_AFTER_EXPANDING is why onStop skips its own save while the manager is expanding.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows currentPlaylist in the list, reusing the adapter when one exists, starts a cache scan
     * and scrolls back to the saved row. It then performs any pending auto-play if the service is
     * already bound; otherwise onServiceConnected does that.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio34203));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        startPlaylistCacheTask();

        // The activity's own preferences file, separate from PLAYER_PREFS, holds the listIndex
        // written by saveListState; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                Playlist audioServicePlaylist = audioService.getPlaylist();

                boolean isAudioServiceList = currentPlaylist.isSameAs(audioServicePlaylist);

                // Auto-play never interrupts playback or a paused session of this same list; it
                // starts only when the service is stopped or is paused on another list. Example:
                // autoPlayTrack 3 with the service paused on this list plays nothing, yet
                // autoPlayTrack still resets to -1, so the request is dropped rather than retried.
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServiceList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {

                // Same rule as above, but it plays the first track.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                boolean isAudioServiceList = currentPlaylist.isSameAs(audioServicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServiceList)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public final void onTrackClicked(int index) {

        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getString(R.string.Audio34203_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio34203");
    }

    /**
     * Selects the track in currentPlaylist. When the adapter has an item there and the service is
     * bound, it hands the whole list to the service and starts it at that index from the
     * beginning. Without the service only the selection changes.
     */
    private void playTrack(int index) {

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        // Assumes onCreate has already set recyclerView.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem trackItem = null;

        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }

        if (trackItem != null && audioService != null) {

            // startPosition 0 and no auto-resume make the service start the track from its
            // beginning rather than at a saved position.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The play action is delivered through startService with the track index, so the
            // service also runs as a started service beyond this binding.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces updatePlaybackUi to refill the title with the new track's text instead of
            // keeping the old one.
            trackTitleView = null;

            // If the connection was dropped, binding again with the play intent makes
            // onServiceConnected refresh the UI. Otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file for the player's repeat and shuffle modes. Values are stored as enum
     * names, and valueOf in the getters throws for a name that is not a constant of the enum.
     */
    private static final String PLAYER_PREFS = "com.dalvitix.dev3.englishaudiobible.AudioActivity";

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private SharedPreferences getPlayerPrefs() {

        return getSharedPreferences(PLAYER_PREFS, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to currentPlaylist, updates the icon and stores the name
     * with commit(), which writes synchronously so getRepeatMode reads it at once. A null or empty
     * toastText shows nothing, which is how menu selections stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on currentPlaylist and on the service's playlist, reordering both when
     * switching to SHUFFLE. Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (currentPlaylist != null) {

            currentPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {

            audioServicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when hasSameOrder says its order differs from
            // currentPlaylist, so a list that already matches the freshly shuffled one is left as
            // it is. With no currentPlaylist the check is false, and the list is shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                boolean isSame = (currentPlaylist != null ? audioServicePlaylist.hasSameOrder(currentPlaylist) : false);
                if (!isSame) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The saved name wins, and with nothing stored the default "OFF" is read. So whenever prefs
     * exist the result is non-null, and the fallback chain below runs only without prefs. valueOf
     * throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {

            String repeatModeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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

    /**
     * Uses the same order as getRepeatMode: the saved name first, defaulting to "SEQUENTIAL", then
     * currentPlaylist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {

            String shuffleModeName = prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity's own preferences. Example: an empty list, or a scroll that leaves no row fully
     * on screen, gives NO_POSITION (-1), which is saved as 0.
     */
    private void saveListState() {

        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {

                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Adjusts the inflated menu before handing it to the base class. Share is pinned to the action
     * bar or removed, and refresh is kept only for lists that can be refreshed. Keeping
     * refreshMenuItem lets startRefreshAnimation reach it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner requested while the menu did not exist yet, such as during an
            // expand begun in onCreate.
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, it checks the shuffle and repeat submenu items that match the
     * stored modes, so the radio state never lags behind taps on the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeMenuItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at the off item, so a mode without a case still checks one item.
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatMenu.findItem(menuId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave handled false also go to the base class; these include the repeat items
     * when there is no playlist, and both shuffle items.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio34203_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio34203");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String body = "";

                // Share text comes from the service first: its now-playing text unless that is the
                // no_track string, followed by the stream uri for a remote item. Without a service
                // track, the playlist's current item is formatted by buildShareText. When all of
                // that is still empty, the generic label is used.
                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    body = buildShareText(currentPlaylist.getCurrentItem());
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentTrackIndex));
                }

                // A plain-text ACTION_SEND leaves the choice of target app to the system.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);

                startActivity(shareIntent);
                handled = true;
                break;

            // handled is not set, so these items also reach super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Always answers with the no_current_track message.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * True only when the bound service holds a list that isSameAs currentPlaylist. Controls use it
     * to choose between commanding the service and only moving the local selection, and the
     * receiver uses it to ignore broadcasts about other lists.
     */
    private boolean isPlayingPlaylist() {

        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The menu group encodes the action, and the item id carries the row position, which
     * onContextItemSelected reads back as the track index. Nothing is added for an invalid
     * position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {

            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that hasTelephony accepts, since setAsSound
            // refuses ringtones otherwise.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The cache entries are told whether this row is the track the service is currently
            // playing from this list. currentPlaylist is non-null here because of the outer check.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isPlayingPlaylist() && currentPlaylist.isCurrentIndex(position));

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the track index.
     * Every listed group returns true even when its guard skips the action, and unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int index = item.getItemId();

        if (index == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;

        final int groupId = item.getGroupId();
        switch (groupId) {
            // The sound groups need WRITE_SETTINGS first, which needs no grant before Android M.
            // If it is missing, the settings screen is requested, and onActivityResult continues
            // to the storage permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case 3:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;

            case 6:

                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                if (currentPlaylist != null) {

                    selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            case 4:

                if (shareEnabled) {

                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        selectedItem = currentPlaylist.getItem(index);
                        if (selectedItem != null) {
                            String body = buildShareText(selectedItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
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

            // Queues a download of a downloadable item that is not a live stream, passing a
            // PendingIntent that plays it once downloaded. The play intent carries the index, the
            // playlist id, the manager prefix, the title when present, and a second PendingIntent
            // for loading the saved playlist file.
            case 11:

                if (currentPlaylist != null) {
                    selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. Without FLAG_UPDATE_CURRENT, an equal
                            // intent under the same code would return the earlier PendingIntent
                            // with its old extras.
                            int requestCode = RequestCodes.next();

                            Playlist audioPlaylist = currentPlaylist;

                            String title = selectedItem.title;

                            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                            if (audioPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", audioPlaylist.id);
                            }

                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio34203_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                            }

                            // The load intent gets a request code of its own, distinct from
                            // requestCode, so the two PendingIntents do not collide.
                            Intent loadIntent = Audio34203_PlaylistManager.createLoadIntent(this, "Audio34203_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // FLAG_IMMUTABLE keeps whoever sends the PendingIntent from filling in
                            // or changing the intent's extras.
                            PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (autoPlay != null) {

                                // A bound cache service is called directly. Otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, autoPlay);
                                } else {
                                    Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getString(R.string.Audio34203_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio34203");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Plain download with no autoplay, through the bound service or a DOWNLOAD intent.
            case 12:

                if (currentPlaylist != null) {
                    selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; there is no intent path for it.
            case 13:

                if (currentPlaylist != null && audioCacheService != null) {
                    selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:

                playTrack(index);
                getEventName();
                getString(R.string.Audio34203_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34203");
                break;
            case 15:

                playTrack(index);
                getEventName();
                getString(R.string.Audio34203_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34203");
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing. For any other row they do nothing.
            case 16:

                if (audioService != null && currentPlaylist != null) {

                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);

                    if (isSamePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:

                if (audioService != null && currentPlaylist != null) {

                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);

                    if (isSamePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Resets a track to its start. A row the service is playing is sought to 0, and in
            // both cases the cache's stored progress for the uri becomes 0; then all rows are
            // redrawn to show it.
            case 18:

                if (audioService != null && currentPlaylist != null) {

                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(index);

                    boolean didSomething = false;
                    if (isSamePlaylist) {

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                        }
                        didSomething = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
                        didSomething = true;
                    }

                    if (didSomething) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or a DELETE intent.
            case 19:

                if (currentPlaylist != null) {
                    selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The request codes double as the sound type to set and are passed to requestPermissions, so
     * they must stay within the lower 16 bits the support library allows. 50 is the activity
     * result code of the system write-settings screen.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sets the track as a sound once WRITE_EXTERNAL_STORAGE is granted. If the permission is
     * already granted, the sound is set at once and the pending state cleared. Otherwise, after an
     * optional rationale dialog, the system prompt is shown with permissionType as the request
     * code, and onRequestPermissionsResult finishes the work from pendingPermissionTrack.
     */
    private void requestSaveWithPermission(int permissionType, int index) {

        pendingPermissionType = permissionType;
        pendingPermissionTrack = index;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    // pendingPermissionType was set to permissionType above, so
                                    // the request code matches the sound type.
                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(
                                                Audio34203.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    // Declining the rationale drops the pending request entirely.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                    positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            switch (permissionType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which. The cancel listener covers
     * Back or a touch outside, where neither button fires.
     */
    private void showPermissionDialog(
            String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The track comes from pendingPermissionTrack, stored before the prompt. An empty
     * grantResults, which Android delivers when the request is interrupted, counts as denied.
     * Pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {

            case PERMISSION_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSION_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to allow changes to system settings, then opens the system screen for this
     * package with startActivityForResult. onActivityResult re-checks the permission and proceeds.
     */
    private void requestWriteSettingsPermission(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = index;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        Audio34203.this.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            positiveListener, cancelListener);
    }

    /**
     * Before API 23 (Android M) there is no runtime check for this permission, so the answer is
     * true.
     */
    private boolean canWriteSettings() {

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Managed dialog ids: showDialog builds a dialog once through onCreateDialog and calls
     * onPrepareDialog on each show, until removeDialog discards it.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;

    /**
     * Text shown by the info dialog. These fields are saved and restored with the instance, so a
     * recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. Non-null means a fetch is running, and that is what
     * onSaveInstanceState stores.
     */
    AudioItem trackInfoItem;
    boolean showingTrackInfo;

    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Receives fetch results and shows them. The task and item are cleared at once, so state saved
     * afterwards no longer reports a fetch. The dialog work is posted to handler, so it runs on
     * the UI thread whichever thread delivered the result, and nothing is shown if handler is
     * null.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastMetadata result) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next request
                    // rebuilds it and onPrepareDialog runs a new fetch.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // This is an identity check against ShoutcastMetadata.empty(). Only a real result
                    // adds the song title and the listener lines.
                    if (result != null && result != ShoutcastMetadata.empty()) {

                        // Example: title "Psalm" with song title "Now" becomes "Psalm", two line
                        // separators, then "Now".
                        String separator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The lines for current and unique
                        // listeners, peak, maximum and bitrate are joined with the platform line
                        // separator.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                separator + getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Only the title, the stream stats and the description are filled, so
                    // onPrepareDialog hides the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is saved with the instance state, and onCreate uses it to
                    // choose the playlist load age.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The event label depends on whether the uri differs from lastBadHtml.
                    if (isTrackInfoStale(item.uri)) {

                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {

                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Compared with a track uri by isTrackInfoStale and kept across recreation. It is volatile so
     * that a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * A null uri is never stale. Example: with lastBadHtml null, any non-null uri is stale; with
     * lastBadHtml equal to the uri, it is not.
     */
    private boolean isTrackInfoStale(String from) {
        return (from != null && !from.equals(lastBadHtml));
    }

    /**
     * Builds each managed dialog once. Both ways of closing the info dialog clear
     * showingTrackInfo, so it is neither saved as open nor refilled.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel aborts the fetch and removes the dialog only while a task exists; with no
                // task, cancelling only dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every show. The info dialog fills its sections from the trackInfo fields. The
     * progress dialog is what starts a fetch for trackInfoItem, choosing the task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                View line;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a rule line and a text. All three are shown
                // together when the section's text is non-empty and hidden together otherwise, so
                // no empty heading remains.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout has measured the new text;
                        // before that, the content has no height to scroll into.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For live streams, metadata is fetched only when isTrackInfoStale is true.
                // Otherwise the dialog is shown at once with the empty metadata, which
                // loadTrackInfo treats as no result.
                if (item.type.isLiveStream()) {

                    if (isTrackInfoStale(item.uri)) {
                        trackInfoItem = item;
                        final TrackInfoLoader.ResultListener listener = new Audio34203TrackDownloadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        loadTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // For other items, assets are read through a file descriptor from the app's
                    // assets, and anything else is read by uri with RemoteInfoTask.
                    trackInfoItem = item;
                    final MetadataCallback listener = new Audio34203TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            // The playlist folder, when set, prefixes the asset path. For example,
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException ex) {
                            // A missing asset ends the fetch here and posts an error task instead
                            // of a result.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio34203TrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no item there is nothing to fetch, so a failure task is posted.
                if (handler != null) {
                    handler.post(new Audio34203TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only the write-settings screen is handled here. Its result code is ignored and the
     * permission is checked again, since the user may leave the screen either way. If it is
     * granted and a request is still pending, the flow goes on to the storage permission step; if
     * not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestSaveWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, counts as absent.
     */
    private boolean hasTelephony() {

        boolean result = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            result = true;
        } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }

        return result;
    }

    /**
     * Checks that external storage is mounted, a playlist exists and the index is valid, and
     * refuses live streams and, on devices without telephony, ringtones. Otherwise it hands the
     * item, the playlist folder and the sound type to SetRingtoneService. Every refusal is
     * reported by a toast.
     */
    private void setAsSound(int index, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (currentPlaylist != null) {

                AudioItem trackItem = null;
                if (currentPlaylist.isValidIndex(index)) {
                    trackItem = currentPlaylist.getItem(index);
                }

                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        String result = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * A titled item becomes the title followed by its non-empty album, artist and year in
     * parentheses, in that order and joined by ", "; remote items then add a space and their uri.
     * An untitled item uses its uri. The result always goes through the listening_to format, even
     * when empty. Example: title "T", no album, artist "A", year "Y" gives "T (A, Y)" before
     * formatting.
     */
    private String buildShareText(AudioItem item) {
        String body = "";

        if (item != null) {
            String sTitle = item.title;
            if (sTitle != null && sTitle.length() > 0) {
                String sAlbum = item.album;
                String sArtist = item.artist;
                String sYear = item.year;

                boolean albumExists = (sAlbum != null && sAlbum.length() > 0);
                boolean artistExists = (sArtist != null && sArtist.length() > 0);
                boolean yearExists = (sYear != null && sYear.length() > 0);

                String sTitleLabel = sTitle;
                if (albumExists || artistExists || yearExists) {
                    sTitleLabel += " (";
                    if (albumExists) {
                        sTitleLabel += sAlbum;
                        if (artistExists) {
                            sTitleLabel += ", " + sArtist;
                        }
                        if (yearExists) {
                            sTitleLabel += ", " + sYear;
                        }
                    } else if (artistExists) {
                        sTitleLabel += sArtist;
                        if (yearExists) {
                            sTitleLabel += ", " + sYear;
                        }
                    } else if (yearExists) {
                        sTitleLabel += sYear;
                    }
                    sTitleLabel += ")";
                }

                // sTitleLabel holds at least the non-empty title here, so the space before the uri
                // is always added.
                body = item.isRemote() ? (sTitleLabel.length() > 0 ?
                        sTitleLabel + " " : sTitleLabel) + item.uri : sTitleLabel;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    body = item.uri;
                }
            }
        }

        body = getString(R.string.listening_to, body);

        return body;
    }

    /**
     * Handles taps on the player bar. Play and pause go to the service. Prev and next move within
     * the service's list when it is this one, and otherwise only move the local selection. The
     * indicators toggle shuffle and cycle repeat, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            if (audioService != null) {

                // The play button always hands over currentPlaylist and plays its current index,
                // or 0 when there is no playlist. A null audioService means the tap does nothing.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", currentPlaylist != null ?
                        currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio34203_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio34203");
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, prev moves only this playlist's cursor and
            // redraws the rows; nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {

                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {

                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {

                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item, the request is
     * remembered in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clearing refreshPending also cancels a spinner that was requested but not yet shown.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Taken from the binder's serviceRef in onServiceConnected; null before the first connection
     * and after onDestroy.
     */
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;

    /**
     * Reconciles this activity with the service once it is bound. It refreshes the UI and restarts
     * the pause blink, then shares one playlist with the service and performs any pending
     * auto-play, and finally refreshes the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {

                if (isPlayingPlaylist()) {

                    if (audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {

                Playlist audioPlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty list that isSameAs ours, the activity
                // adopts the service's instance, so index, order and state are shared. A service
                // with no list, or an empty one, receives ours. A service on some other list keeps
                // it untouched.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {

                    if (currentPlaylist.isSameAs(audioPlaylist)) {
                        currentPlaylist = audioPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {

                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Unlike in refreshPlaylistView, pendingAutoPlay here plays track 0 without
                // checking whether the service is busy.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {

            serviceBound = false;
        }
    };

    private boolean cacheBound = false;

    private AudioCacheService audioCacheService;

    /**
     * Selects the shared cache file, merges this activity's own cache file, then starts a scan so
     * the rows reflect the cache. onStart both starts and binds the service, so it may connect
     * after refreshPlaylistView has already skipped its scan.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio34203_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            trackInfoCache = null;
        }
    };

    private TrackInfoLoader trackInfoCache;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    // Toggles the current time label while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            // Nothing toggles until setCurrentTime has found the time label.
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
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * While playing, refreshes the seek bar and time and reschedules itself 1000 ms later on the
     * seek bar. It stops as soon as the service is not playing, the service is gone, or seekBar
     * was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position, and the label then shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Brings the player bar up to date with the service. When the service is missing or plays
     * another list, everything is reset to an empty state. Otherwise the seek range, title,
     * position and total time come from the service, the progress updater starts if playing, and a
     * listener is attached that lets dragging seek.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is refilled only when its view was dropped, no title is recorded, or
                // it is the no_track text, so an error message or a blank title set by the
                // receiver survives.
                if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {

                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                pos = audioService.getDuration();
                if (pos != -1) {
                    setTotalTime(TimeFormatter.format(pos));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Seeks only while the service still plays this list at drag time; the label follows
            // the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                    if (fromUser && audioService != null) {

                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                public void onStartTrackingTouch(SeekBar bar) {
                }

                public void onStopTrackingTouch(SeekBar bar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Audio34203_playlist.json within the given age.
     * PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and falls back to expandPlaylist
     * on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long allowedAgeMillis) {

        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.action.LOAD", null,
                this, Audio34203_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34203_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeMillis);
        startService(loadIntent);
    }

    /**
     * The list is handed over through the manager's static setter before the SAVE intent starts
     * the service, so it must be set first.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.action.SAVE", null,
                this, Audio34203_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34203_playlist.json");
        Audio34203_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing is true and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isPlayingPlaylist = playing && isPlayingPlaylist();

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

    /**
     * Shuffle on keeps the drawable and tints it with primaryColor. Sequential and any other mode
     * restore the plain drawable and the inactive secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS end tinted with
     * primaryColor, while OFF and any other mode use the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached, so these setters work whether or
     * not the view has been found before.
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

    /**
     * statusText is recorded even when the view is missing, so the title still reaches the saved
     * state.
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
     * Leaves the time label visible, since a blink stopped mid-cycle could otherwise leave it
     * hidden.
     */
    private void stopBlinking() {

        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True when the cached file for the given cache key is present on disk.
    private boolean cachedFileExists(String key) {
        // False when no cache service is bound or the key is empty. Otherwise getPath maps the key
        // to a file, and the file's existence is checked on disk.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getPath(key)).exists();
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Does nothing until the cache service is bound; cacheConnection runs this again when it
        // connects.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles the cache service's entry for every track with the files on disk and, when the
     * audio service is bound, with what it is playing. doInBackground runs off the UI thread,
     * reads the activity's fields through activity, and reports whether any entry changed.
     * onPostExecute then redraws the rows on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio34203 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean cacheUpdated = false;

            if (activity.currentPlaylist != null && activity.audioCacheService != null) {

                // With the cache disabled, the file checks are skipped and cacheExists stays
                // false, so every cached entry is marked not cached and every DOWNLOADED one is
                // reset to NONE. Example: with the cache enabled, a DOWNLOADED entry whose file is
                // present becomes cached; with the file gone, it becomes NONE.
                boolean deleteStaleFile = CacheSettings.isCacheEnabled();
                boolean autoCacheAll = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean isAudioServiceList = activity.currentPlaylist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrentTrack is computed against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentAudioItem = isAudioServiceList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numTracks = activity.currentPlaylist.size();

                    for (int index = 0; index < numTracks; index++) {
                        // Checked per track, so a cancel from startPlaylistCacheTask or onStop
                        // ends the scan within one item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasEntry(sourceUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);

                                if (cacheItem.cached) {

                                    boolean cacheExists = false;

                                    if (deleteStaleFile) {
                                        cacheExists = activity.cachedFileExists(sourceUri);
                                    }

                                    if (!cacheExists) {

                                        activity.audioCacheService.setInCache(sourceUri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = false;

                                    if (deleteStaleFile) {
                                        cacheExists = activity.cachedFileExists(sourceUri);
                                    }

                                    if (cacheExists) {
                                        activity.audioCacheService.setInCache(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started.
                                if (autoCacheAll && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {

                                            activity.audioCacheService.download(item.uri, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this list becomes STOPPED.
                                    if (!isAudioServiceList || !isCurrentTrack) {

                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service leaves the
                            // entry untouched.
                            if (isAudioServiceList && isCurrentTrack) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(sourceUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {

                                    activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the audio service only the file checks run, and play states are left
                    // as they are.
                    int numTracks = activity.currentPlaylist.size();

                    for (int index = 0; index < numTracks; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String sourceUri = item.uri;

                            if (activity.audioCacheService.hasEntry(sourceUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUri);

                                boolean cacheExists = false;
                                if (cacheItem.cached) {
                                    if (deleteStaleFile) {
                                        cacheExists = activity.cachedFileExists(sourceUri);
                                    }

                                    if (!cacheExists) {

                                        activity.audioCacheService.setInCache(sourceUri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deleteStaleFile) {
                                        cacheExists = activity.cachedFileExists(sourceUri);
                                    }

                                    if (cacheExists) {
                                        activity.audioCacheService.setInCache(sourceUri, true);
                                    } else {
                                        activity.audioCacheService.setState(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {

                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. The rows are redrawn only when the scan finished without being
         * cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean cacheUpdated = (Boolean) result;

            if (!isCancelled() && cacheUpdated && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the player bar and the list, but only while the service
     * plays this list; every other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A full updatePlaybackUi also restarts the progress updater.
                    case Playing:

                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // The title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every state change redraws the rows, so per-row play states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing extra means position 0.
                    int pos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a title other than
                // no_track is blanked, matching the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {

                // The error text replaces the title. Since it is not no_track, updatePlaybackUi
                // keeps it until the title view is dropped.
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns manager results into currentPlaylist. LOADED and EXPANDED adopt the manager's list
     * with the stored modes, merge the service's state and refresh the view. NOT_LOADED falls back
     * to an expand, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist savedPlaylist;

                // Computed before currentPlaylist is replaced, so it compares against the previous
                // list; a service with no list counts as ours.
                boolean isAudioServiceList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                savedPlaylist = Audio34203_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    currentPlaylist = savedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Copies the service's current index and playback state into the new list and
                    // gives it to the service.
                    mergePlaylistState(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved again through the manager.
                    savePlaylist();

                    if (isAudioServiceList && audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {

                        if (isPlayingPlaylist()) {

                            if (audioService.getState() == AudioService.PlaybackState.Paused) {

                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // There is no saved list to load, so the list is rebuilt.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // EXPANDED does the same as LOADED but does not save, since the expand request
                // already asked the manager to save; it also stops the spinner.
                boolean isAudioServiceList = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio34203_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    currentPlaylist = savedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergePlaylistState(currentPlaylist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isAudioServiceList && audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34203.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // valueOf throws on an unknown status. Only ERROR_EXPANDING has an effect
                    // here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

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
     * Carries the service's position in the list over to target, then gives target to the service.
     * A service holding a list that neither matches currentPlaylist nor isSameAs target keeps that
     * list, and nothing changes.
     */
    private void mergePlaylistState(Playlist target) {

        if (audioService != null && target != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(target)) {

                        return;
                    }

                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the playing item is looked up in target,
                    // first by item and then by uri when that fails with -1.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {

                            index = target.indexOf(currentItem);

                            if (index == -1) {
                                index = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves target's current index
                    // unchanged.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }

                // Copied so that saveListState records the service's real state.
                target.playbackState = audioService.getState();
            }

            // Also reached when the service had no list, so target is then given to it.
            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }
}
