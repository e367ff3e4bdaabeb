/*
 * Shows one audio playlist and drives its playback through a bound AudioService, while a bound and
 * started AudioCacheService tracks which tracks are downloaded, queued or playing. The playlist
 * comes from one of two places. It is built at once from resource arrays, or, when those arrays
 * are expandable, it is loaded or expanded by the Audio114175_PlaylistManager service, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so every UI update
 * between those calls arrives through AudioServiceReceiver broadcasts or the one-second
 * progressUpdater. User commands become start-service intents to the audio or cache service, and
 * shuffle and repeat choices persist in a named preferences file. Track context menus route to
 * ringtone setting behind a two-step permission flow, cache actions, sharing, and a track info
 * dialog filled by background metadata tasks.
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
 * Receives transport button clicks through View.OnClickListener, row taps and row menus through
 * the two PlaylistAdapter interfaces, and context-menu callbacks through ContextMenuHelper, and
 * overrides the AndromoActivity hooks that supply title, layout, colours and ads.
 */
public class Audio114175 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    // Settings
    private boolean ringtoneMenuEnabled = false;
    /**
     * With ringtoneMenuEnabled just above, these fixed flags decide which entries
     * onCreateTrackContextMenu adds; onContextItemSelected checks the same flags again, so a
     * disabled group does nothing even if its item somehow arrives.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * shareActionEnabled governs the options-menu share item, which is either pinned to the action
     * bar with its icon or removed; shareMenuEnabled separately governs the share entry in each
     * track's context menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Reloaded from PodcastPreferences on every onStart; the intents sent to the audio service in
     * the shown code carry a fixed player type of 0 rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Object references
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a non-null field means the receiver is currently registered with
     * broadcastManager.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; receivers registered here only hear broadcasts sent through
     * LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBound becomes true only in onServiceConnected, whereas bindRequested is set as soon
     * as bindService is called; together they stop onStart from binding twice and let onStop
     * unbind even when the connection has not been delivered yet.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Set from the service binder on connection and cleared only in onDestroy, so after an unbind
     * in onStop it can still hold the previous instance; nearly every use checks it for null
     * first.
     */
    private AudioService audioService;

    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects; when it is null, the cache actions in
     * onContextItemSelected fall back to sending intents that start AudioCacheService directly.
     */
    private AudioCacheService cacheService;

    /**
     * One Toast is created lazily and reused, so quick taps on the shuffle or repeat buttons
     * replace the shown text instead of queueing a row of toasts.
     */
    private Toast statusToast = null;
    /**
     * Mirrors whatever setTrackTitle last showed; it is saved and restored with the instance state
     * and compared with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * The activity's own playlist; onServiceConnected replaces it with the service's instance when
     * isSameAs reports them equal, so both sides then share current index and playback state.
     */
    private Playlist playlist;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again in updatePlaybackUi and set to null in onStop, so the broadcast handlers
     * guard every use with a null check.
     */
    private SeekBar seekBar;

    /**
     * Chosen from Playlist.isExpandable over the track type and file arrays; when true the list
     * comes from the playlist manager service, the refresh action is offered and onStop saves the
     * list.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, where -1 means none; it is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistAdapter first finds both
     * a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady remembers a refresh animation that was requested before the options
     * menu existed; needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item
     * at all.
     */
    private boolean needRefreshAction;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped by each timeBlinker run to alternate the current-time text between visible and
     * invisible.
     */
    private boolean timeBlinkOn = false;

    /**
     * Static, so all instances of this activity share one helper; isHelperEnabled asks it with the
     * fixed key "none".
     */
    private static ActivityHelper interstitialHelper = new ActivityHelper();

    /**
     * Created in a field initializer, so it is tied to the looper of the thread that constructs
     * the activity, the main thread; showTrackInfo posts its dialog work here.
     */
    private final Handler handler = new Handler();

    // track info
    private View trackInfoView;
    /**
     * The track-info fields below are written to the instance-state bundle and read back in
     * onCreate, so an open info dialog can be rebuilt with the same text and scroll position after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewPage against a track's uri; a live stream whose uri equals it is shown
     * without fetching metadata. It is volatile so a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader trackInfoLoader;
    /**
     * The background metadata fetch in progress, if any; it is cancelled in onDestroy or when the
     * progress dialog is cancelled, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask metadataFetchTask;
    /**
     * The track whose info is being fetched; onContextItemSelected sets it before showing the
     * progress dialog because onPrepareDialog reads it to start the fetch, and a non-null value
     * saved in the bundle makes onCreate reload the playlist at once.
     */
    AudioItem pendingAudioItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Stays -1 in the shown code; it is handed to TrackLabels.getLabel to build fallback share
     * text.
     */
    int trackIndex = -1;

    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds one of the PERMISSION_SET_* codes and pendingRingtoneType
     * holds the track index of the request; both are kept across the permission dialog and the
     * system settings screen, and -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * At most one sync task is tracked: startPlaylistCacheTask cancels the previous one before
     * starting another, and onStop cancels it.
     */
    private Audio114175.CacheSyncTask cacheSyncTask;

    // Theme
    private int accentColor = -536870913;
    /**
     * Both start at the same fixed value until applyToolbarColors replaces them; accentColor tints
     * active controls and secondaryColor tints inactive shuffle and repeat indicators.
     */
    private int secondaryColor = -536870913;

    /**
     * A value of -1 means take the accent from the text colour of the theme's toolbar_theme; if
     * that attribute resolves to 0, accentColor keeps its earlier value. Each control is looked up
     * and null-checked, because the controls stub may not have been inflated.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(Audio114175.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.accentColor = ThemeUtils.getTextColor(themeColor);
            }
        } else {
            this.accentColor = accentColor;
        }

        // The secondary colour starts as the accent and is replaced by the theme's inactive
        // variant of it whenever a toolbar theme is present, so without one the indicators use the
        // accent colour too.
        this.secondaryColor = this.accentColor;
        int toolbarTheme2 = ThemeUtils.getThemeResId(Audio114175.this, R.attr.toolbar_theme);
        if (toolbarTheme2 != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme2), this.accentColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps only the icon's shape and paints it wholly in the given colour,
            // whatever colour the drawable had.
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Set in onCreate from the default display's rotation; it stays -1 when no display is
     * available.
     */
    private int displayRotation = -1;

    @Override
    protected final boolean isHelperEnabled() {
        return interstitialHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from a string array resource rather than built in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114175_activity_title);
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final void setContentLayout() {
        // Called by the base class; the play, seek and time views it needs come from a ViewStub
        // inflated later in onCreate.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio114175_activity_title);

        ViewStub controlsStubView = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStubView != null) {
            controlsStubView.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout, so applyColors can
            // still find it as R.id.music_controls.
            controlsStubView.setInflatedId(View.NO_ID);
            View controlsView = controlsStubView.inflate();
            if (controlsView == null) {
                controlsStubView.setVisibility(View.GONE);
            }
        }

        // Looked up only when still null; updatePlayPauseButtons uses the same lazy lookup, so the
        // cached button is reused.
        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // RecyclerView and its layoutManager
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size, so it can skip a full relayout
        // when the adapter reports changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean shouldGetTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; a missing key yields
            // false, null or the given default of 0.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null item means a metadata fetch was still running when the state was saved;
            // shouldGetTrackInfo then makes the playlist load below skip the one-day cache.
            if (this.pendingAudioItem != null)
                shouldGetTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The controls were inflated above, so the restored title is shown straight away.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The default of -1 means no automatic playback was requested.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is already loading or expanding, for example after a rotation, a second
        // request is not sent; the activity waits for the manager's broadcast instead.
        final boolean haveSavedPlaylist = Audio114175_PlaylistManager.isLoadingOrExpanding(this);
        if (!haveSavedPlaylist) {
            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio114175_track_types, R.array.Audio114175_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;

                // 24 * 60 * 60 * 1000 gives 86,400,000 ms; it is passed to the manager as
                // MAX_AGE_MILLISECS, and 0 is passed instead while the info dialog is open or
                // pending.
                long maxAgeMillisecs = 24L * 60L * 60L * 1000L;  // 1 day
                if (this.showingTrackInfo || shouldGetTrackInfo)
                    maxAgeMillisecs = 0L;
                this.loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, so
                // the adapter is filled here without a broadcast round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio114175/playlist_254216_214224_114175";
                builder = builder.addTracks(this,
                        R.array.Audio114175_track_files,
                        R.array.Audio114175_track_titles,
                        R.array.Audio114175_track_descriptions,
                        R.array.Audio114175_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives, so
                // both paths produce lists with one identity.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start are the flags recomputed; after recreation the restored
                // values are kept. The chained assignment gives playlistIsExpandable and
                // needRefreshAction the same value.
                this.playlistIsExpandable =
                        this.needRefreshAction =
                                Playlist.isExpandable(this,
                                        R.array.Audio114175_track_types, R.array.Audio114175_track_files);
            }
            if (Audio114175_PlaylistManager.isExpanding(this)) {
                // The options menu usually does not exist yet here, so this only sets
                // startProgressWhenReady and onCreateOptionsMenu starts the animation.
                this.startRefreshAnimation();
            }
        }

        // Makes the volume keys change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes the toolbar colours come from the theme.
        this.applyToolbarColors(-1);
    }

    private int controlsBackgroundColor;

    @Override
    protected final void applyColors(final int controlsBackgroundColor, final int toolbarColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;

            final LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyToolbarColors(toolbarColor);
    }

    private static String getAnalyticsEventName() {
        // Always produces "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are false after onStop, so each start cycle binds exactly once; the START
        // action and player type 0 reach the service through the intent given to its onBind.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;

            final Intent serviceStartIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            serviceStartIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(serviceStartIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);

        // State change receiver
        if (this.audioReceiver == null) {
            // All five audio-service actions go to one AudioServiceReceiver, which ignores them
            // unless this activity's playlist is the one the service holds.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            // The five manager actions carry this activity's own prefix, so broadcasts for other
            // playlist screens do not reach this receiver.
            final IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio114175.PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        // When audioService is still null on the first start, this shows the idle state;
        // onServiceConnected repeats the call once the service arrives.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed here: EXPANDED expands again, SAVED reloads with
        // the one-day maximum age, and any other status leaves the list alone.
        super.onRestart();

        if (this.playlistIsExpandable) {
            // Show interstitial ad (if in AdMob mode)
            AdManager.refresh();

            PlaylistStatus state = Audio114175_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (state == PlaylistStatus.SAVED)
                this.loadPlaylist(24L * 60L * 60L * 1000L);  // 1 day
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Stores the scroll position and playback position before the activity may be killed;
        // configurationRetained is reset here and set again by
        // onRetainCustomNonConfigurationInstance, which runs only during a configuration-change
        // teardown.
        super.onPause();

        this.savePlaybackState();

        this.configurationRetained = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Reloads the banner into the same container that onCreate filled.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistIsExpandable) {
            // A save is skipped while the manager is still saving or expanding, so a request
            // already in flight is not overlapped.
            if (!Audio114175_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService is valid once bindService has been called, even before onServiceConnected,
        // which is why bindRequested alone is enough here.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache service was also started, so it keeps running after this unbind.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these references makes setTrackTitle and the Stopped handler find the views
        // again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (this.metadataFetchTask != null) {
            this.metadataFetchTask.cancel(true);
            this.metadataFetchTask = null;
        }
        this.pendingAudioItem = null;

        this.audioService = null;

        if (this.timeBlinker != null) {
            this.timeBlinker.stop();
        }
        super.onDestroy();
    }

    private boolean configurationRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change rather than
        // finishing.
        this.configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        // Null values are written as-is and read back as null.
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread once binding completes: it refreshes the controls, reconciles
        // the playlists, performs a pending autoplay and redraws the indicators, in that order, so
        // autoplay sees the reconciled list.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder is expected to be a ServiceBinder; the service reference it yields is
            // null-checked before each later use.
            Audio114175.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio114175.this.serviceBound = true;

            Audio114175.this.updatePlaybackUi();

            // A paused track of this playlist makes the time readout blink again, matching what
            // the Paused broadcast does.
            if (Audio114175.this.audioService != null && Audio114175.this.isCurrentPlaylistPlaying()) {
                if (Audio114175.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Audio114175.this.timeBlinker != null) {
                        Audio114175.this.timeBlinker.start();
                    }
                }
            }

            if (Audio114175.this.playlist != null && Audio114175.this.audioService != null) {
                // An empty or missing service playlist gets ours
                Playlist otherPlaylist = Audio114175.this.audioService.getPlaylist();
                // An empty or missing service list gets ours with start position 0 and auto-resume
                // off. A list the service already holds that isSameAs ours is adopted instead, so
                // the activity and the service share one object.
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    Audio114175.this.audioService.setPlaylist(Audio114175.this.playlist);
                    Audio114175.this.audioService.startPosition = 0;
                    Audio114175.this.audioService.setAutoResume(false);
                } else {
                    if (Audio114175.this.playlist.isSameAs(otherPlaylist)) {
                        Audio114175.this.playlist = otherPlaylist;

                        Audio114175.this.audioService.startPosition = 0;
                        Audio114175.this.audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) Audio114175.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(otherPlaylist);
                    }
                }

                // Autoplay only starts a track when the service is stopped, or paused on a
                // different playlist, so it never interrupts audio. For example, launched with
                // AutoPlayTrack 3 while the service plays this list, nothing is started and the
                // request is dropped.
                if (Audio114175.this.autoPlayTrack >= 0) {
                    if (Audio114175.this.audioService.isStopped() ||
                            (Audio114175.this.audioService.isPaused() && !Audio114175.this.playlist.isSameAs(Audio114175.this.audioService.getPlaylist()))) {
                        Audio114175.this.playTrackAt(Audio114175.this.autoPlayTrack);
                    }
                    Audio114175.this.autoPlayTrack = -1;
                    Audio114175.this.autoPlayPending = false;
                } else {
                    if (Audio114175.this.autoPlayPending == true) {
                        Audio114175.this.playTrackAt(0);
                        Audio114175.this.autoPlayPending = false;
                    }
                }
            }

            // The indicators come from the stored preferences rather than from the service's
            // state.
            Audio114175.this.updateShuffleIndicator(Audio114175.this.getShuffleMode());
            Audio114175.this.updateRepeatIndicator(Audio114175.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            Audio114175.this.serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // The shared cache file is selected first and this playlist's own cache file is then
        // loaded to merge into it; the sync task can only run after this point, because
        // startPlaylistCacheTask needs cacheService.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            Audio114175.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio114175.this.cacheServiceBound = true;

            Audio114175.this.cacheService.selectCache("audio_cache.dat");

            Audio114175.this.cacheService.loadForMerge("Audio114175_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            Audio114175.this.cacheServiceBound = false;
            // The loader belongs to the cache connection, so it is dropped when that connection
            // goes away.
            Audio114175.this.trackInfoLoader = null;
        }
    };

    /**
     * Accepts the ringtone service's success and error broadcasts; both actions are received
     * without changing the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the replies to loadPlaylist, expandPlaylist and savePlaylist; each reply that
     * carries a list is read from Audio114175_PlaylistManager's shared static playlist, not from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so this is false when there is no service or the
                // service holds a different playlist, and true when the service holds none or the
                // same one as ours; it is worked out before playlist is replaced.
                boolean otherIsDefaultList = true;
                if (Audio114175.this.audioService == null
                        || Audio114175.this.audioService.getPlaylist() != null
                        && !Audio114175.this.audioService.getPlaylist().isSameAs(Audio114175.this.playlist))
                    otherIsDefaultList = false;

                // The user's stored modes are read before the swap and applied to the loaded list,
                // overriding whatever modes were saved inside it.
                final Playlist.RepeatMode repeatMode = Audio114175.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio114175.this.getShuffleMode();

                Playlist otherPlaylist = Audio114175_PlaylistManager.getPlaylist();
                if (otherPlaylist != null) {
                    Audio114175.this.playlist = otherPlaylist;
                    Audio114175.this.playlist.repeatMode = repeatMode;
                    Audio114175.this.playlist.shuffleMode = shuffleMode;
                    // Lets the service keep its current track inside the new list before the
                    // adapter shows it.
                    Audio114175.this.syncServicePlaylist(Audio114175.this.playlist);
                    Audio114175.this.refreshPlaylistAdapter();

                    Audio114175.this.updateShuffleIndicator(Audio114175.this.getShuffleMode());
                    Audio114175.this.updateRepeatIndicator(Audio114175.this.getRepeatMode());

                    // Save loaded (previously unsaved) playlist
                    Audio114175.this.savePlaylist();

                    // True here guarantees audioService is non-null, since the flag above is false
                    // whenever the service is missing.
                    if (otherIsDefaultList == true) {
                        Audio114175.this.audioService.setPlaylist(Audio114175.this.playlist);
                        Audio114175.this.audioService.startPosition = 0;
                    }

                    Audio114175.this.updatePlaybackUi();
                    if (Audio114175.this.audioService != null) {
                        if (Audio114175.this.isCurrentPlaylistPlaying()) {
                            if (Audio114175.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (Audio114175.this.timeBlinker != null) {
                                    Audio114175.this.timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand one from the resources
                Audio114175.this.expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same reconciliation as for PLAYLIST_LOADED, except that an expanded list is
                // not saved again here because the expand intent already asked the manager to save
                // after expanding.
                boolean theirIsDefaultList = true;
                if (Audio114175.this.audioService == null
                        || Audio114175.this.audioService.getPlaylist() != null
                        && !Audio114175.this.audioService.getPlaylist().isSameAs(Audio114175.this.playlist))
                    theirIsDefaultList = false;

                final Playlist.RepeatMode repeatMode = Audio114175.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio114175.this.getShuffleMode();

                Playlist otherPlaylist = Audio114175_PlaylistManager.getPlaylist();
                if (otherPlaylist != null) {
                    Audio114175.this.playlist = otherPlaylist;
                    Audio114175.this.playlist.repeatMode = repeatMode;
                    Audio114175.this.playlist.shuffleMode = shuffleMode;
                    Audio114175.this.syncServicePlaylist(Audio114175.this.playlist);
                    Audio114175.this.refreshPlaylistAdapter();

                    Audio114175.this.updateShuffleIndicator(Audio114175.this.getShuffleMode());
                    Audio114175.this.updateRepeatIndicator(Audio114175.this.getRepeatMode());

                    if (theirIsDefaultList == true) {
                        Audio114175.this.audioService.setPlaylist(Audio114175.this.playlist);
                        Audio114175.this.audioService.startPosition = 0;
                    }
                }

                // The refresh indicator is stopped even when the manager provided no playlist.
                Audio114175.this.stopRefreshAnimation();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
                ;
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the shared PlaylistManager key rather than this activity's
                // prefixed action names.
                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus s = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING changes anything; save and load errors are ignored
                    // here.
                    switch (s) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // The user is waiting on the refresh indicator
                            Audio114175.this.stopRefreshAnimation();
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

    /**
     * Turns service broadcasts into UI updates: state changes switch the buttons, seek bar and
     * blink, position updates move the seek bar, text updates change the title, and errors show
     * their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!Audio114175.this.isCurrentPlaylistPlaying()) {
                // This Activity isn't playing, so it does not care about messages from the AudioService
                return;
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no PlaybackState.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // A new track is being prepared, so the title comes from the service, the
                    // pause button is shown at once and the position resets to 0:00.
                    case Preparing:
                        if (Audio114175.this.audioService != null) {
                            Audio114175.this.setTrackTitle(Audio114175.this.audioService.getNowPlayingText());
                        }

                        Audio114175.this.updatePlayPauseButtons(true);
                        Audio114175.this.stopTimeBlink();

                        if (Audio114175.this.seekBar != null) {
                            Audio114175.this.seekBar.setProgress(0);
                        }
                        Audio114175.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio114175.this.seekBar == null) {
                            Audio114175.this.seekBar = (SeekBar) Audio114175.this.findViewById(R.id.seekbar);
                        }
                        if (Audio114175.this.seekBar != null) {
                            Audio114175.this.seekBar.setProgress(0);
                        }
                        Audio114175.this.setCurrentTimeText("0:00");

                        Audio114175.this.updatePlayPauseButtons(false);
                        Audio114175.this.stopTimeBlink();

                        // The title is cleared only when it shows something other than no_track;
                        // for example "Psalm 1" becomes "" while null or the no_track text are
                        // left as they are.
                        if (Audio114175.this.statusText == null || Audio114175.this.statusText.equals(Audio114175.this.getString(R.string.no_track))) {
                            // Nothing to clear
                        } else {
                            Audio114175.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh resets the seek range and title and restarts the
                        // one-second progressUpdater; stopping the blink leaves the time visible.
                        Audio114175.this.updatePlaybackUi();
                        Audio114175.this.updatePlayPauseButtons(true);
                        Audio114175.this.stopTimeBlink();
                        break;
                    case Paused:
                        Audio114175.this.updatePlayPauseButtons(false);

                        if (Audio114175.this.timeBlinker != null) {
                            Audio114175.this.timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track state stays in step with
                // the service.
                final RecyclerView.Adapter adapter = Audio114175.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio114175.this.seekBar != null) {
                    // The position uses the same unit as the seek bar's maximum, which
                    // updatePlaybackUi sets from getDuration; TimeFormatter gives the text for the
                    // same value.
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    Audio114175.this.seekBar.setProgress(seekPosition);
                    Audio114175.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. When the service is stopped and a real title
                // is shown, the title is blanked instead, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio114175.this.getString(R.string.no_track);
                } else if (Audio114175.this.audioService != null && Audio114175.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio114175.this.statusText == null || Audio114175.this.statusText.equals(Audio114175.this.getString(R.string.no_track))) {
                        // Keep the now-playing text
                    } else {
                        nowPlayingText = "";
                    }
                }
                Audio114175.this.setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title untouched.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio114175.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Audio: Update the now-playing readout (i.e., track caption)
     *
     * @param title  track caption
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state and the
        // no_track comparisons still see the newest text.
        this.statusText = title;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Each run shows the current-time text when timeBlinkOn is set and hides it otherwise, then
     * flips the flag, so successive runs alternate; stopTimeBlink stops the timer and leaves the
     * text visible.
     */
    private final BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (Audio114175.this.currentTimeView != null) {
                if (Audio114175.this.timeBlinkOn)
                    Audio114175.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio114175.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio114175.this.timeBlinkOn = !Audio114175.this.timeBlinkOn;
            }
        }
    });

    /**
     * Re-posts itself on the seek bar every 1000 ms only while the service is playing, so the loop
     * ends by itself on pause or stop; updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio114175.this.audioService != null) {
                if (Audio114175.this.seekBar != null) {
                    int position = Audio114175.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio114175.this.seekBar.setProgress(position);
                        Audio114175.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 means the service has no position; SeekBar clamps a negative progress
                        // to its minimum, so the bar shows the start.
                        Audio114175.this.seekBar.setProgress(position);
                        Audio114175.this.setCurrentTimeText("0:00");
                    }
                    if (Audio114175.this.audioService.isPlaying()) {
                        Audio114175.this.seekBar.postDelayed(Audio114175.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Audio: expand playlist
     */
    private void expandPlaylist() {
        // The manager's static playlist is seeded with an empty list carrying this activity's
        // path, modes and id before startService, so the service finds it when it handles EXPAND.
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio114175_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio114175/playlist_254216_214224_114175";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio114175_PlaylistManager.setPlaylist(builder.build());
        // The manager gets resource ids, not the arrays themselves, and reads the four arrays on
        // its own side.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114175_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114175_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114175_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114175_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114175_playlist.json");
        // Asks the manager to write Audio114175_playlist.json after expanding; the result comes
        // back as PLAYLIST_EXPANDED or as an ERROR broadcast, and either one stops the animation
        // started below.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter once, with this activity as its click, menu and context-menu listener,
     * and afterwards only swaps in the current playlist; every call also restarts the cache sync
     * so row states match the new list.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio114175);
            this.recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        startPlaylistCacheTask();
        // getPreferences is the activity's own file, separate from the named file used for shuffle
        // and repeat; listIndex is what savePlaybackState stored, defaulting to the top row.
        final SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if (this.playlist != null && this.audioService != null) {
            // Same autoplay rule as in onServiceConnected: only a stopped service, or one paused
            // on another list, is told to play. An early return when no autoplay is pending skips
            // the final reset.
            if (this.autoPlayTrack >= 0) {
                boolean onPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && onPlaylist == false)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending)
                    return;
                boolean onPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && onPlaylist == false)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int track) {
        // Bail out if this is a header rather than an item:
        if (track < 0)
            return;

        this.playTrackAt(track);
        getAnalyticsEventName();
        getString(R.string.Audio114175_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114175");
    }

    /**
     * @param track the index of the item to play
     */
    private void playTrackAt(int track) {
        if (this.playlist != null) this.playlist.setCurrentIndex(track);
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(track) : null;

        if (item != null && this.audioService != null) {
            // Handing over our playlist makes the service's track index refer to this activity's
            // rows, and start position 0 with auto-resume off makes the track start from its
            // beginning.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", track);
            this.startService(startIntent);

            // Forces setTrackTitle to look the title view up again.
            this.trackTitleView = null;

            // A service reference that is set while serviceBound is false means the connection was
            // lost, so the same play intent is used to bind again and onServiceConnected will
            // refresh the UI.
            if (this.serviceBound == false) {
                this.bindRequested = true;
                this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named file, separate from the per-activity file used by savePlaybackState; it holds
        // the REPEAT_MODE and PLAYLIST_MODE keys read by getRepeatMode and getShuffleMode.
        return this.getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, our playlist and the indicator, then stores its name
     * synchronously with commit so the next getRepeatMode reads it; a null or empty statusText
     * shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String statusText) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        this.updateRepeatIndicator(repeatMode);

        final SharedPreferences p = this.getActivityPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            this.showStatusToast(statusText);
    }

    /**
     * Our list is reshuffled when shuffle is chosen. The service's list is reshuffled only when
     * hasSameOrder says it differs from ours, so a list already reshuffled above is not reshuffled
     * a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String statusText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist theirPlaylist = null;
        if (this.audioService != null)
            theirPlaylist = this.audioService.getPlaylist();
        if (theirPlaylist != null) {
            theirPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already matches ours
                if (this.playlist == null || theirPlaylist.hasSameOrder(this.playlist) == false) {
                    theirPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);

        final SharedPreferences p = this.getActivityPreferences();
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            this.showStatusToast(statusText);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Enum.valueOf never returns null and throws on an unknown stored name, so the fallback
        // below is reached only when getActivityPreferences yields no preferences object; a
        // missing key gives OFF.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences p = this.getActivityPreferences();
        if (p != null)
            repeatMode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode: a missing key gives SEQUENTIAL, and the fallback runs only without
        // a preferences object.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences p = this.getActivityPreferences();
        if (p != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        // The first fully visible row is stored as the scroll position, with
        // RecyclerView.NO_POSITION (-1), when no row is fully visible, stored as 0; for example
        // rows 5 to 12 fully visible store 5.
        final int listIndex;
        if (this.layoutManager != null) {
            listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            final SharedPreferences p = this.getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                final SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    if (listIndex != RecyclerView.NO_POSITION)
                        e.putInt("listIndex", listIndex);
                    else
                        e.putInt("listIndex", 0);
                    if (this.playlist != null) {
                        // The player state is stored by enum name next to the current track index,
                        // and only when a playlist exists.
                        e.putString("playerState", this.playlist.playbackState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action the item is removed and refreshMenuItem set to null, so
        // startRefreshAnimation only records a pending request.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                this.startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu finishes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final boolean retval;

        // The check marks are taken from stored preferences each time the menu opens; any shuffle
        // mode other than SEQUENTIAL checks the "on" item.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem shuffleMenuEnableItem = shuffleSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuEnableItem != null) {
                    shuffleMenuEnableItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId;
                // ONE_TRACK and ALL_TRACKS map to their own items, and every other mode checks
                // repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem repeatSubMenuItem = repeatSubMenu.findItem(itemId);
                if (repeatSubMenuItem != null)
                    repeatSubMenuItem.setChecked(true);
            }
        }

        retval = super.onPrepareOptionsMenu(menu);
        return retval;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items handled here set consumed; anything unhandled, and the shuffle items, which never
        // set it, fall through to the base class.
        boolean consumed = false;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Always answers with the no_current_track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is expanded again, so
                // refreshPlaylistAdapter can scroll back to it once the new list arrives.
                this.savePlaybackState();

                this.expandPlaylist();

                getAnalyticsEventName();
                getString(R.string.Audio114175_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio114175");
                Analytics.trackEvent("Audio", "Refresh", null);

                consumed = true;
                break;

            case R.id.share:
                String shareText = "";
                AudioItem current = null;

                // A track in the service wins over the playlist's own cursor. The title is wrapped
                // in listening_to and, for a remote item, its uri follows after a space; for
                // example title "Psalm 23" gives the formatted line followed by " " and the uri.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && title.equals(this.getString(R.string.no_track)) == false) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    current = this.audioService.getCurrentItem();

                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += current.uri;
                    }
                } else {
                    // Without a track in the service, the playlist's current item is described by
                    // getNowPlayingText, which already applies listening_to.
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        current = this.playlist.getCurrentItem();

                        shareText = this.getNowPlayingText(current);
                    }
                }

                // An empty text falls back to the label TrackLabels gives for trackIndex.
                if (shareText.length() == 0) {
                    String album = TrackLabels.getLabel(this, this.trackIndex);
                    shareText = this.getString(R.string.listening_to, album);
                }

                final Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(share);

                consumed = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist, and without one the item is left to the base
                // class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (this.audioService != null)
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist isSameAs ours, whether or not audio is actually playing;
     * false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean activityIsCurrent = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist current = this.audioService.getPlaylist();
            activityIsCurrent = this.playlist.isSameAs(current);
        }
        return activityIsCurrent;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        if (this.playlist != null && this.playlist.isValidIndex(track)) {
            AudioItem item = this.playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, track, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled) {
                // The ringtone entry also needs telephony, so it is hidden on devices without a
                // phone type.
                if (this.hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, track, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, track, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, track, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // The cache entries depend on the cache and audio services and on whether this row is
            // the service's current track of this playlist.
            PlaylistAdapter.addCacheMenuItems(menu, track, item, cacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(track));

            if (this.shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, track, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem m = this.playlist.getItem(itemId);
                if (m != null) {
                    // The result of isLiveStream is not used here; live streams are told apart
                    // later, in onPrepareDialog.
                    m.type.isLiveStream();

                    // pendingAudioItem must be set before showDialog, because onPrepareDialog
                    // reads it to start the fetch.
                    this.pendingAudioItem = m;
                    this.showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean started = false;
        switch (groupId) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // With permission to write system settings, the request goes on to the storage
                    // permission step; otherwise the user is first asked to grant that permission
                    // in system settings.
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(PERMISSION_SET_RINGTONE, itemId);
                        break;
                    }
                    this.requestWriteSettings(PERMISSION_SET_RINGTONE, itemId);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                        break;
                    }
                    this.requestWriteSettings(PERMISSION_SET_NOTIFICATION_SOUND, itemId);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.handleRingtoneRequest(PERMISSION_SET_ALARM_SOUND, itemId);
                        break;
                    }
                    this.requestWriteSettings(PERMISSION_SET_ALARM_SOUND, itemId);
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (this.shareMenuEnabled) {
                    if (this.playlist != null) {
                        AudioItem m = this.playlist.getItem(itemId);
                        if (m != null) {
                            String shareText = this.getNowPlayingText(m);
                            if (shareText.length() == 0) {
                                String album = TrackLabels.getLabel(this, this.trackIndex);
                                shareText = this.getString(R.string.listening_to, album);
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

                    if (intent != null)
                        this.startActivity(intent);
                }
                break;
            // Download-then-play: the play command is wrapped in a PendingIntent that the cache
            // service fires once the download finishes, with no play command sent directly from
            // here.
            case CONTEXT_MENU_GROUP_PLAY:
                if (this.playlist != null) {
                    AudioItem m = this.playlist.getItem(itemId);
                    if (m != null && m.isRemote() && !m.type.isLiveStream()) {
                        // Two distinct request codes are taken from RequestCodes.next, so the two
                        // PendingIntents are not merged by the system, which treats PendingIntents
                        // with equal request codes and equal intents as one.
                        final int requestCode = RequestCodes.next();
                        final Playlist localPlaylist = this.playlist;
                        final String title = m.title;

                        final Intent startIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", localPlaylist.id);
                        startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114175_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        // Carries a PendingIntent that reloads Audio114175_playlist.json, which
                        // AudioService receives in the extra named PLAYLIST_LOAD_INTENT.
                        final Intent loadIntent = Audio114175_PlaylistManager.createLoadIntent(this, "Audio114175_playlist.json");
                        startIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent responseIntent = PendingIntent.getService(this, requestCode, startIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (responseIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(m.uri, false, true, responseIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", m.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", responseIntent);
                                this.startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getString(R.string.Audio114175_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio114175");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem m = this.playlist.getItem(itemId);
                    // A plain download of a remote, non-live track, without autoplay; live streams
                    // and local items are skipped.
                    if (m != null && m.isRemote() && !m.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(m.uri, false);
                        } else {
                            Intent fileIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            fileIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", m.uri);
                            fileIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            this.startService(fileIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem m = this.playlist.getItem(itemId);
                    if (m != null)
                        this.cacheService.cancelDownload(m.uri);
                }
                break;
            case CONTEXT_MENU_GROUP_STREAM:
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                getString(R.string.Audio114175_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114175");
                break;
            case CONTEXT_MENU_GROUP_RESUME:
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                getString(R.string.Audio114175_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114175");
                break;
            case CONTEXT_MENU_GROUP_PAUSE:
                // Pause and stop apply only when the row is the service's current track in this
                // same playlist, so another screen's playback is not affected.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_GROUP_RESTART:
                // The current track is sought to 0 and its stored progress reset. Any other track
                // only has its stored progress reset, which needs the cache service. Rows are
                // redrawn only if one of these happened.
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        started = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        started = true;
                    }

                    if (started) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE:
                if (this.playlist != null) {
                    AudioItem m = this.playlist.getItem(itemId);
                    if (m != null) {
                        if (this.cacheService != null) {
                            // With the cache service bound the file is deleted at once; otherwise
                            // the DELETE action is sent by starting AudioCacheService.
                            this.cacheService.deleteCachedFile(m.uri);
                        } else {
                            final Intent uncacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            uncacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", m.uri);
                            this.startService(uncacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group, including those whose conditions failed, reports the item as
        // consumed.
        return true;
    }

    /**
     * The request is recorded first so onRequestPermissionsResult or the rationale dialog can
     * finish it. With storage access already granted it acts at once and clears the record;
     * otherwise the result arrives later under the same PERMISSION_SET_* code.
     */
    private void handleRingtoneRequest(final int requestCode, final int itemId) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio114175.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio114175.this.pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining clears both pending values so a later onActivityResult
                                // cannot resume this request.
                                Audio114175.this.pendingPermissionRequest = -1;
                                Audio114175.this.pendingRingtoneType = -1;
                                break;
                            default:
                                Audio114175.this.pendingPermissionRequest = -1;
                                Audio114175.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio114175.this.pendingPermissionRequest = -1;
                        Audio114175.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_SET_RINGTONE:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    this.setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * cancel, such as pressing back, goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    private void requestWriteSettings(final int requestCode, final int itemId) {
        // The request is recorded before the rationale is shown, so onActivityResult can continue
        // it after the user returns from the settings screen.
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = itemId;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.example.dev3.englishaudiobible"));
                        // The result returns to onActivityResult under PERMISSION_WRITE_SETTINGS.
                        Audio114175.this.startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio114175.this.pendingPermissionRequest = -1;
                        Audio114175.this.pendingRingtoneType = -1;
                        break;
                    default:
                        Audio114175.this.pendingPermissionRequest = -1;
                        Audio114175.this.pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio114175.this.pendingPermissionRequest = -1;
                Audio114175.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Before API 23 (M) the settings-write permission is granted at install time, so only newer
     * releases need the runtime check.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the fetch state and posts the dialog work to handler, so the info dialog is built on
     * the handler's thread even when this is called from elsewhere.
     */
    void showTrackInfo(final AudioItem m, final ShoutcastMetadata trackMetadata) {
        this.metadataFetchTask = null;
        this.pendingAudioItem = null;

        handler.post(new Runnable() {

            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so a later
                // DIALOG_GET_TRACK_INFO is created fresh and starts a new fetch.
                Audio114175.this.removeDialog(DIALOG_GET_TRACK_INFO);

                // ShoutcastMetadata.empty() means no data, and then only the playlist title is shown.
                if (trackMetadata != null && trackMetadata != ShoutcastMetadata.empty()) {
                    final String lineSeparator = System.getProperty("line.separator");
                    // A song title is added below the playlist title after a blank line; for
                    // example "Station" with song "Hymn" becomes "Station", two line separators,
                    // then "Hymn".
                    if (trackMetadata.getSongTitle().length() > 0)
                        Audio114175.this.trackInfoTitle = m.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                    else
                        Audio114175.this.trackInfoTitle = m.title;

                    // A non-zero status counts as online; listener counts, peak, maximum and
                    // bitrate follow on separate lines using the formatted resource strings.
                    Audio114175.this.trackInfoShoutcast =
                            Audio114175.this.getString(trackMetadata.status != 0
                                            ? R.string.metadata_status_online
                                            : R.string.metadata_status_offline)
                                    + lineSeparator
                                    + Audio114175.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                                    + lineSeparator
                                    + Audio114175.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                                    + lineSeparator
                                    + Audio114175.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                                    + lineSeparator
                                    + Audio114175.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                } else {
                    Audio114175.this.trackInfoTitle = m.title;
                    Audio114175.this.trackInfoShoutcast = "";
                }
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections and shows only title, stream details and description.
                Audio114175.this.trackInfoArtist = "";
                Audio114175.this.trackInfoAlbum = "";
                Audio114175.this.trackInfoYear = "";
                Audio114175.this.trackInfoDescription = m.description;
                Audio114175.this.trackInfoScrollY = 0;

                Audio114175.this.showingTrackInfo = true;
                // Because showingTrackInfo is set first, onPrepareDialog fills the view; the flag
                // is saved in the bundle, so the dialog can be rebuilt after recreation.
                Audio114175.this.showDialog(DIALOG_TRACK_INFO);

                // The event label records whether the uri differed from lastBadHtml.
                if (Audio114175.this.isNewPage(m.uri)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * True for any non-null address that differs from lastBadHtml; with lastBadHtml null, every
     * non-null address counts as new, and a null address never does.
     */
    private boolean isNewPage(final String address) {
        return address != null && address.equals(lastBadHtml) == false;
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
                                Audio114175.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio114175.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // new dialog and a new task; with no task running, the cancel leaves the state
                // alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio114175.this.metadataFetchTask != null) {
                            Audio114175.this.metadataFetchTask.cancel(true);
                            Audio114175.this.metadataFetchTask = null;

                            Audio114175.this.pendingAudioItem = null;

                            Audio114175.this.removeDialog(DIALOG_GET_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        titleText.setText(this.trackInfoTitle);
                    else
                        titleText.setText(this.getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider line and text are shown together only when its
                // value is non-empty and hidden with GONE otherwise, so empty sections take no
                // space; album, year, stream details and description follow the same pattern.
                final View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                final View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The stored scroll offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            // Restore the scroll position once the layout has been measured
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio114175.this.trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem m = this.pendingAudioItem;
            if (m != null) {
                // Live streams skip the metadata fetch when their uri is not new by isNewPage, and
                // then show at once with empty metadata, which gives only the playlist title and
                // description.
                if (m.type.isLiveStream()) {
                    if (this.isNewPage(m.uri)) {
                        this.pendingAudioItem = m;
                        TrackInfoLoader.ResultListener listener = new Audio114175TrackDownloadListener(this, m);
                        MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                        this.metadataFetchTask = streamTask;
                        streamTask.execute(new String[]{m.uri});
                        return;
                    }
                    this.showTrackInfo(m, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingAudioItem = m;
                final MetadataCallback listener = new Audio114175TrackInfoCallback(this, m);
                // Asset tracks are opened from the app's assets under the playlist folder; for
                // example folder "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty
                // folder uses the uri alone.
                if (m.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.metadataFetchTask = assetTask;
                    try {
                        String mediaUri = m.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + mediaUri : mediaUri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataFetchTask = null;
                        this.pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Audio114175TrackInfoErrorTask(this, m));
                        }
                        return;
                    }
                }
                // Any other track is treated as remote and its uri is passed to RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.metadataFetchTask = remoteTask;
                remoteTask.execute(new String[]{m.uri});
                return;
            }
            // No pending item means the dialog was shown without a track, for example after a
            // fetch was cancelled, so a failure task is posted and the case is counted in
            // analytics.
            if (handler != null) {
                handler.post(new Audio114175TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1) {
                    this.handleRingtoneRequest(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * counts as a device without a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and that a phone ringtone is not asked for on a
     * device without telephony; only then is SetRingtoneService started with the item, folder and
     * type.
     */
    private void setAsRingtone(final int itemId, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem m = this.playlist.isValidIndex(itemId) ? this.playlist.getItem(itemId) : null;
                if (m != null) {
                    if (m.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                        this.getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The playlist folder is sent along with the item.
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", m);
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            this.getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in error messages; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeString;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeString = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeString = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeString = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeString;
    }

    /**
     * Puts whichever of album, artist and year are present in parentheses after the title; for
     * example title "John 3", album "Gospels" and year "1999" without artist give "John 3
     * (Gospels, 1999)". Remote items add their uri after a space, a missing title falls back to
     * the uri alone, and the result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem m) {
        String shareText = "";
        if (m != null) {
            String title = m.title;
            if (title != null && title.length() > 0) {
                final String album = m.album;
                final String artist = m.artist;
                final String year = m.year;

                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    // Any of the three metadata values go in parentheses after the title
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist)
                            title += ", " + artist;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear)
                            title += ", " + year;
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                shareText = title;
                if (m.isRemote()) {
                    if (shareText.length() > 0)
                        shareText += " ";
                    shareText += m.uri;
                }
            } else {
                String url = m.uri;
                if (url != null && url.length() > 0)
                    shareText = m.uri;
            }
        }

        return this.getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Our playlist is handed over first, so the TRACK_INDEX extra refers to its rows;
                // without a playlist, index 0 is sent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getAnalyticsEventName();
                getString(R.string.Audio114175_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114175");
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                // The service is not told here; this only moves the highlighted current item that
                // the next play will start from.
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Pressing the button toggles between SEQUENTIAL and SHUFFLE, with any non-sequential
            // mode turning shuffle off.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each press moves the repeat mode one step through OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, with a toast naming the new mode.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows progress; when the menu item does not exist
     * yet, only the pending flag is set and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        // The menu isn't ready yet, start once it is created
        this.startProgressWhenReady = true;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a finished expansion cannot
     * start the animation later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Asks the manager to load Audio114175_playlist.json with the given maximum age; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list from
     * resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.action.LOAD", null, this, Audio114175_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114175_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114175.PlaylistManager.action.SAVE", null, this, Audio114175_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114175_playlist.json");
        // The list reaches the manager through its static setter before the service is started,
        // because the intent carries only the file name.
        Audio114175_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Brings the service's playlist in line with the given one, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list neither matches ours nor isSameAs the new one, the service's list
        // is left as it is and the method returns without replacing it. If it has no list at all,
        // the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when its item equals the
                    // service's current item; otherwise the item is searched for in the new list,
                    // first as an item and then by uri. For example item X at index 4 that sits at
                    // index 6 in the new list makes 6 current.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            track = newPlaylist.indexOf(current);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new list takes over the service's playback state, so the adapter shows the
                // right state for the track.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Sets up the whole controls area from the service: when the service holds this playlist it
     * shows range, position, times and title and enables seeking; otherwise it shows the idle
     * state with no_track.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when the view is not yet known or the title is
                    // empty or no_track, so an error message or other shown text is not
                    // overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        final String settledTitle = this.audioService.getNowPlayingText();
                        this.setTrackTitle(settledTitle);
                    }

                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means unknown, and "0:00" is shown for it.
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by progressUpdater or the
                        // broadcasts arrives with fromUser false, so it does not loop back into
                        // seekTo.
                        if (fromUser && Audio114175.this.audioService != null) {
                            if (Audio114175.this.isCurrentPlaylistPlaying())
                                Audio114175.this.audioService.seekTo(progress);
                            Audio114175.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                this.updatePlayPauseButtons((this.audioService.isPlaying()));
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTimeBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Runs on a worker thread while reading the activity's playlist and services, bringing each
     * playlist entry's cache record in line with the files on disk and with what the service is
     * playing; it returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio114175 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean didOne = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean enableDownload = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());

                    // With another playlist in the service, an empty item is used, so no row
                    // counts as the current track.
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem m = this.activity.playlist.getItem(i);
                        if (m == null) {
                            continue;
                        }

                        final String audioUriString = m.uri;
                        final boolean isTrackNow = m.isSameAs(currentItem);

                        // Only tracks the cache already has an entry for are checked against disk.
                        // With caching disabled, fileExists is false, so every cached entry is
                        // marked as not cached and each DOWNLOADED one is reset to NONE.
                        if (this.activity.cacheService.hasEntry(audioUriString)) {
                            CacheItem status = this.activity.cacheService.getItem(audioUriString);
                            if (status.cached) {
                                boolean fileExists = (enableCache
                                        && this.activity.cacheService != null
                                        && status.fileName != null && status.fileName.length() > 0
                                        && (new File(this.activity.cacheService.getPath(status.fileName)).exists()));
                                if (!fileExists) {
                                    this.activity.cacheService.setInCache(audioUriString, false);
                                    didOne = true;
                                }
                            } else {
                                if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (enableCache
                                            && this.activity.cacheService != null
                                            && status.fileName != null && status.fileName.length() > 0
                                            && (new File(this.activity.cacheService.getPath(status.fileName)).exists()));
                                    if (fileExists)
                                        this.activity.cacheService.setInCache(audioUriString, true);
                                    else
                                        this.activity.cacheService.setState(audioUriString, CacheItem.CacheState.NONE);
                                    didOne = true;
                                }
                            }
                            CacheItem.CacheState cacheStatus = status.state;

                            // Queued items are downloaded only when auto-download is on, and only
                            // for remote tracks that are not live streams.
                            if (enableDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (m.isRemote() && !m.type.isLiveStream()) {
                                    this.activity.cacheService.download(m.uri, false);
                                }
                            } else {
                                // A PLAYING or STREAMING record that is not the service's current
                                // track is stale and becomes STOPPED.
                                if (cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isTrackNow) {
                                        this.activity.cacheService.setState(audioUriString, CacheItem.CacheState.STOPPED);
                                        didOne = true;
                                    }
                                }
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED when paused, and unchanged when stopped.
                        if (isSamePlaylist && isTrackNow) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setState(audioUriString, CacheItem.CacheState.STREAMING);
                                    didOne = true;
                                } else {
                                    this.activity.cacheService.setState(audioUriString, CacheItem.CacheState.PLAYING);
                                    didOne = true;
                                }
                            } else {
                                if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(audioUriString, CacheItem.CacheState.PAUSED);
                                    didOne = true;
                                }
                            }
                        }
                    }
                } else {  // audioService == null
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem m = this.activity.playlist.getItem(i);
                        if (m == null) {
                            continue;
                        }

                        final String audioUriString = m.uri;

                        if (this.activity.cacheService.hasEntry(audioUriString)) {
                            CacheItem status = this.activity.cacheService.getItem(audioUriString);
                            if (status.cached) {
                                boolean fileExists = (enableCache
                                        && this.activity.cacheService != null
                                        && status.fileName != null && status.fileName.length() > 0
                                        && (new File(this.activity.cacheService.getPath(status.fileName)).exists()));
                                if (!fileExists) {
                                    this.activity.cacheService.setInCache(audioUriString, false);
                                    didOne = true;
                                }
                            } else {
                                if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (enableCache
                                            && this.activity.cacheService != null
                                            && status.fileName != null && status.fileName.length() > 0
                                            && (new File(this.activity.cacheService.getPath(status.fileName)).exists()));
                                    if (fileExists)
                                        this.activity.cacheService.setInCache(audioUriString, true);
                                    else
                                        this.activity.cacheService.setState(audioUriString, CacheItem.CacheState.NONE);
                                    didOne = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }
            return didOne;
        }

        @Override
        protected void onPostExecute(Object param) {
            boolean didOne = (Boolean) param;
            if (!isCancelled() && didOne && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while audio plays from this activity's
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showingPause = isPlaying && isCurrentPlaylistPlaying();

        if (this.playButton == null)
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (showingPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (showingPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon in the inactive colour; SHUFFLE keeps
     * the current icon and paints it in the accent colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final  ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.
                            getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.
                                            getResources().
                                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in the inactive colour; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS uses the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final  ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.
                            getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.
                            getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.
                            getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.
                            getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showStatusToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (this.statusToast == null)
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.statusToast != null) {
                this.statusToast.setText(messageText);
                this.statusToast.show();
            }
        }
    }

    /**
     * The time views are found lazily on first use and then reused.
     */
    private void setTotalTimeText(final String time) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(time);
    }

    private void setCurrentTimeText(final String time) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(time);
    }

    /**
     * Runs only once the time view is known, and leaves the time visible, so a blink stopped on
     * its hidden phase does not leave the readout blank.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The three PERMISSION_SET_* codes are both runtime permission request codes and the
     * pending-request values; 50 is the activity-result code for the settings screen and must
     * differ from them.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Values must be distinct, because onContextItemSelected dispatches on the group id alone and
     * uses the item id as the track index.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
}
