/*
 * Shows one audio playlist in a RecyclerView with transport controls, drives playback through a
 * bound AudioService and tracks download state through a bound AudioCacheService. The playlist is
 * built directly from resource arrays or, when it is expandable, obtained from
 * Audio113946_PlaylistManager. That manager's LOAD, EXPAND and SAVE results arrive as local
 * broadcasts, which replace the playlist field, sync it into the player service and rebuild the
 * adapter. onStart binds both services and registers three receivers, and onStop undoes each of
 * these, so the two must stay paired. The fields playlist, audioService and cacheService are
 * shared with the background CacheStateTask and with the player UI callbacks.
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
 * Implements the click, track and context-menu callbacks itself, so the adapter and
 * ContextMenuHelper call back into this instance. The track index they pass is the playlist index
 * that playTrack and the menu handlers use directly.
 */
public class Audio113946 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; it is created once in
     * the static initializer and queried by isHelperEnabled.
     */
    private static AndromoActivity.ActivityHelper adHelper;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and restored in onCreate, and updatePlayerUi compares it against the
     * no_track string to decide whether the now-playing text may overwrite it.
     */
    private String statusText;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog. onSaveInstanceState reads its scroll view to remember how far the user had
     * scrolled.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text: saved while the dialog is showing, restored
     * by a posted scrollTo in onPrepareDialog, and reset to 0 each time showTrackInfo loads a new
     * item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the track info dialog shows. showTrackInfo sets them, the
     * instance state carries them across recreation, and onPrepareDialog hides a section whose
     * string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, read when
     * that dialog is prepared, and cleared once a result arrives or the fetch is cancelled.
     * Because it is saved as a parcelable, a recreated activity knows which item it was waiting
     * for.
     */
    AudioItem pendingAudioItem;
    /**
     * Fetch task for the pending item, kept so that onDestroy and cancelling the progress dialog
     * can cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewInfoUrl against a live stream's URI. A match makes the info dialog skip the
     * network fetch and show empty metadata. Being volatile, a write to it is visible to reads on
     * any thread.
     */
    volatile String lastBadInfoUrl;
    /**
     * True when the resource arrays mark the playlist as expandable. It selects the manager
     * load/expand path in onCreate and onRestart, makes onStop save the playlist, and is kept in
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh plays track 0, and both places
     * clear it afterwards; an explicit autoPlayTrackIndex takes priority over it.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null before the menu exists and when
     * needRefreshAction removed the item, which is why startRefreshAnimation falls back to
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it.
     * onCreate treats it like a pending fetch, so the playlist load then uses a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Index given to TrackLabels.getLabel when neither the service nor the playlist yields share
     * text.
     */
    int currentTrackIndex = -1;
    /**
     * Menu group and track index of a sound action (ringtone, notification or alarm) waiting for a
     * permission grant; -1 in both means nothing is pending. Every deny, cancel or permission
     * result resets them.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    private int layoutBackgroundColor;
    /**
     * Accent tints active controls and secondary tints inactive shuffle/repeat icons. Both start
     * as a translucent white and are replaced by applyThemeColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set only once onServiceConnected runs. serviceBindRequested is set before
     * bindService, so onStart does not bind a second time while a connection is still pending, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which sound and share entries onCreateTrackContextMenu adds and which of
     * those actions onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses between pinning the share action to the toolbar with an icon and removing it from
     * the menu.
     */
    private boolean shareIconVisible = true;
    /**
     * Phase of the paused-state blink, flipped on every blinkTimer tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed on the main
     * thread, so runnables posted to it, such as those in showTrackInfo, run on that thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStateTask cacheTask;
    private Playlist playlist;
    private TrackInfoLoader trackInfoRequest;
    private AudioService audioService;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. The first
     * place able to play it, either the service connection or refreshAdapter, consumes it once and
     * resets it to -1, whether or not it actually started playback.
     */
    private int autoPlayTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Display rotation captured in onCreate, -1 if no display was available.
     */
    private int lastRotation = -1;

    static {
        adHelper = new AndromoActivity.ActivityHelper();
    }

    @Override
    protected final boolean isHelperEnabled(){
        // Delegates to the shared static helper, passing this activity and the fixed key "none".
        return adHelper.isEnabled(this, "none");
    }
    @Override
    protected final boolean isRootActivity(){ return false; }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113946_activity_title);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public final String[] getActivityClasses(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Fetched here first because the receivers registered in onStart and unregistered in
        // onStop all go through this local broadcast manager.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio113946_activity_title);

        // Inflates the music_controls layout in place of the stub. Passing View.NO_ID to
        // setInflatedId lets the inflated root keep the id from its own layout instead of taking
        // the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are fields that setPlayPauseVisible also looks up lazily; the
        // null checks let whichever runs first do the lookup.
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleBtn != null){
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatBtn != null){
            repeatBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change with adapter content, so item
        // changes do not force a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the saved state shows an info fetch in progress or the info dialog open; the
        // playlist load below then passes a maximum age of 0 instead of one day.
        boolean resuming = false;
        if(savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");

            // The keys read here mirror those written in onSaveInstanceState exactly; renaming one
            // side alone silently drops that value.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingAudioItem != null){
                resuming = true;
            }
            if(showingTrackInfo){
                resuming = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line into the title view before any service connection can
            // update it.
            if(statusText != null){
                setTrackTitle(statusText);
            }
        }

        final Intent intent = getIntent();
        if(intent != null){
            // Only the auto-play index is kept from the launching intent; autoStartPending always
            // starts out false for a new instance.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // When the manager is not already busy, this decides how the playlist is obtained. An
        // expandable playlist is requested from the manager and arrives later through
        // PlaylistManagerReceiver; any other playlist is built right here from the resource
        // arrays. When the manager is busy, its result will reach the receiver anyway, so only the
        // flags and the refresh animation are set up.
        if(!Audio113946_PlaylistManager.isLoadingOrExpanding(this)){
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio113946_track_types, R.array.Audio113946_track_files);
            if(playlistExpandable){
                needRefreshAction = true;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, the same value onRestart passes
                // literally when reloading a saved playlist.
                final long MAX_AGE = (DateUtils.DAY_IN_MILLIS);
                long maxPlaylistAge = MAX_AGE;
                if(showingTrackInfo || resuming){
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            } else {
                // Builds the non-expandable playlist directly from four parallel resource arrays
                // (files, titles, descriptions, types). Path, load mode, stored shuffle and repeat
                // modes, and an id equal to the class name are set just as expandPlaylist sets
                // them, so both routes yield playlists configured alike.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113946/playlist_254216_214224_113946";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio113946_track_files, R.array.Audio113946_track_titles,
                        R.array.Audio113946_track_descriptions, R.array.Audio113946_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Creates or updates the adapter and starts the cache scan; the service may not be
                // bound yet, in which case the playlist reaches it in onServiceConnected.
                refreshAdapter();
            }
        } else{
            // On a fresh start the expandable flag is recomputed from the arrays; after recreation
            // the value restored from the bundle is kept.
            if(savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113946_track_types, R.array.Audio113946_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio113946_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager m = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = m.getDefaultDisplay();
        if(display != null){
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Derives the accent color either from the argument or, for -1, from the toolbar theme's text
     * color, keeping the previous accent when no theme is set. The secondary color is the theme's
     * inactive variant of the accent, or the accent itself without a theme. Since -1 is also the
     * int value of opaque white 0xFFFFFFFF, a white argument follows the theme branch.
     */
    private void applyThemeColors(int layoutColor){
        // -1 means the color is taken from the toolbar theme
        if(layoutColor == -1){
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0){
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
            layoutColor = accentColor;
        } else {
            accentColor = layoutColor;
        }
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0){
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        // Playback buttons and time labels are tinted with the layout color, while shuffle and
        // repeat get the secondary color until updateShuffleIcon and updateRepeatIcon recolor them
        // for the active mode.
        ImageView iconPlay = (ImageView) findViewById(R.id.play);
        if(iconPlay != null){
            iconPlay.setColorFilter(layoutColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iconPause = (ImageView) findViewById(R.id.pause);
        if(iconPause != null){
            iconPause.setColorFilter(layoutColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null){
            trackTitle.setTextColor(layoutColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if(timeCurrent != null){
            timeCurrent.setTextColor(layoutColor);
        }
        ImageView iconPrev = (ImageView) findViewById(R.id.prev);
        if(iconPrev != null){
            iconPrev.setColorFilter(layoutColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iconNext = (ImageView) findViewById(R.id.next);
        if(iconNext != null){
            iconNext.setColorFilter(layoutColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iconShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(iconShuffle != null){
            iconShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView iconRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(iconRepeat != null){
            iconRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null){
            totalTime.setTextColor(layoutColor);
        }
    }
    @Override
    protected final void applyColors(int layoutColor, int themeColor) {
        // A layout color of -1 leaves the controls' background unchanged; the theme color is
        // always forwarded, and -1 there means the toolbar theme is used.
        if(layoutColor != -1){
            layoutBackgroundColor = layoutColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }
    /**
     * Always yields "audio_event": "Audio" lowercased is "audio", plus the "_event" suffix.
     */
    static private String getAnalyticsEvent(){
        final String PLAY_EVENT_ACTION = "_event";
        return "Audio".toLowerCase() + PLAY_EVENT_ACTION;
    }
    @Override
    protected void onStart() {
        super.onStart();

        // Get player type from preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds to the player only once per start. The START intent carries player type 0, and
        // BIND_AUTO_CREATE creates the service if it is not running; the guard flags are reset in
        // onStop.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // Bound on every start, matching the unconditional unbindService in onStop; connecting
        // also triggers the cache scan through cacheConnection.
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        // The receivers listen only on the in-process LocalBroadcastManager. Each is created and
        // registered only while its field is null, and onStop unregisters it and nulls the field,
        // so a start after a stop registers a fresh one.
        if(audioReceiver == null){
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null){
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }
        if(ringtoneReceiver == null){
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null){
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if(playlistReceiver == null){
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null){
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }
        // Usually runs before the service connects, so it shows the idle state; onServiceConnected
        // calls it again once audioService is set.
        updatePlayerUi();
    }
    @Override
    protected void onRestart(){
        super.onRestart();

        // Only expandable playlists have manager state to recover. EXPANDED triggers a new
        // expansion, and SAVED reloads the file with a one-day maximum age (86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio113946_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }
    @Override
    protected void onPause(){
        super.onPause();
        // Persists the list scroll position and the playlist's playback state and current index,
        // so refreshAdapter can scroll back after a reload.
        savePosition();
        configChanging = false;
    }
    @Override
    public final void refreshAds(){
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless Audio113946_PlaylistManager is already saving or expanding it
        if (playlistExpandable && !Audio113946_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled with interruption because the task reads activity fields from a background
        // thread; its onPostExecute then does not refresh the list.
        if(cacheTask != null){
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only when a bind was made or requested, because unbinding a connection that was
        // never bound throws IllegalArgumentException. Both flags are reset so the next onStart
        // binds again.
        if(serviceBound || serviceBindRequested){
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Pairs with the bindService in onStart; the cache service keeps running afterwards
        // because it was also started.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if(audioReceiver != null){
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null){
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null){
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these cached views makes the next updatePlayerUi look them up again, and a null
        // trackTitleView also lets it rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action if it is showing and clears any deferred start.
        stopRefreshAnimation();
    }
    @Override
    protected void onDestroy() {
        // Cancels an unfinished info fetch so it cannot open dialogs on a destroyed activity, then
        // drops the pending item and the service reference.
        if(metadataTask != null){
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        // Stops the blink runnable so it no longer toggles the time view.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so onCreate treats a null parcelable as "no fetch
        // to resume".
        if(pendingAudioItem != null){
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadInfoUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null){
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
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Adopts the service's playlist when it is the same list, so the service's current index and
     * state stay authoritative. It hands the local playlist over only when the service has none or
     * an empty one. A different non-empty playlist in the service is left alone, so another list
     * already playing keeps playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; the checks below tolerate a null
            // result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();
            // Restarts the paused blink when the service is paused on this playlist, since the
            // broadcast that announced the pause may have arrived while no receiver was
            // registered.
            if(audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused){
                if (blinkTimer != null){
                    blinkTimer.start();
                }
            }
            if(playlist != null && audioService != null){
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0){
                    if(playlist.isSameAs(servicePlaylist)){
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // The requested track is played only when the service is stopped, or paused on
                // another playlist. For example, with index 3 requested while this playlist is
                // already playing, nothing restarts; the index is consumed either way.
                if(autoPlayTrackIndex >= 0){
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if(autoStartPending){
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // Icons reflect the stored preferences, which may differ from what the service last
            // used.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Selects the shared cache file, loads this activity's cache data for merging, and
            // then starts a scan, which needs cacheService to be non-null.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio113946_cache.dat");
            startPlaylistCacheTask();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // Clears the loader reference together with the bound flag when the cache service goes
            // away.
            trackInfoRequest = null;
        }
    };
    /**
     * Registers a playlist shell (path, modes, class-name id) with the manager through its static
     * setter before starting the EXPAND action. The intent passes only the resource ids of the
     * four track arrays, and the manager saves to the JSON file after expanding; the result comes
     * back as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, both of which stop the
     * refresh animation.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio113946_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113946/playlist_254216_214224_113946";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio113946_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113946_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113946_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113946_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113946_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113946_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then starts a
     * cache scan, scrolls to the index savePosition stored in the activity's own preferences, and
     * finally applies a pending auto-play. When there is neither an auto-play index nor a pending
     * start it returns before touching autoStartPending.
     */
    private void refreshAdapter() {
        if (recyclerView == null){
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio113946));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null){
            final int selectedIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null){
                layoutManager.scrollToPosition(selectedIndex);
            }
        }
        if(playlist != null && audioService != null){
            if(autoPlayTrackIndex >= 0){
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Starts playback only if the service is stopped, or paused on a different
                // playlist; a service that is playing, or paused on this same list, is not
                // interrupted.
                boolean startNewPlaylist = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if(startNewPlaylist){
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if(autoStartPending){
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startNewPlaylist = audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist);
                if(startNewPlaylist){
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }
    @Override
    public final void onTrackClicked(final int trackIndex) {
        // A negative index such as RecyclerView.NO_POSITION is ignored.
        if(trackIndex < 0){
            return;
        }
        playTrack(trackIndex);

        // Google Analytics
        final String ANALYTICS_EVENT_ACTION = getAnalyticsEvent();
        final String ANALYTICS_EVENT_LABEL = getString(R.string.Audio113946_activity_title);
        // Records a fixed category/action/label triple through Analytics.trackEvent.
        Analytics.trackEvent("Audio", "Play", "Audio113946");
    }
    /**
     * Marks the track current in the local playlist, then starts it through the service only when
     * both the adapter item and audioService exist; otherwise only the index changes. The service
     * receives the whole playlist with start position 0 and auto-resume off, plus a play intent
     * carrying the index, and startService keeps it alive after the activity unbinds.
     */
    private void playTrack(final int trackIndex) {
        if(playlist != null){
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // A null title view makes the next updatePlayerUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // Binding with the play intent covers the case where the service was not connected
            // yet; when already bound the UI is refreshed immediately.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
    /**
     * Named preferences file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds the list index and playback state for this activity class only.
     */
    private SharedPreferences getPrefs() {
        final String PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the icon, then stores the
     * enum name with commit, which writes synchronously, so getRepeatMode sees it at once. The
     * toast appears only for non-empty text; menu selections pass null and stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage){
        if(audioService != null){
            audioService.setRepeatMode(mode);
        }
        if(playlist != null){
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                final String REPEAT_MODE_KEY = "REPEAT_MODE";
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0){
            showToast(toastMessage);
        }
    }
    /**
     * Every switch to SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled
     * only when hasSameOrder says it differs from the freshly shuffled local one, so a service
     * list already in that order is not shuffled a second time. SEQUENTIAL only changes the mode
     * fields and does not reorder anything here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage){
        if(playlist != null){
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null){
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null){
            servicePlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistIsSame = (playlist != null ?
                        servicePlaylist.hasSameOrder(playlist) : false);

                if (!playlistIsSame) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE, the key getShuffleMode reads back.
        final SharedPreferences prefs = getPrefs();
        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0){
            showToast(toastMessage);
        }
    }
    /**
     * The stored enum name wins, and OFF is used when nothing is stored. Because a default name is
     * always supplied, the playlist and service fallbacks apply only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if(prefs != null){
            final String REPEAT_MODE_KEY = "REPEAT_MODE";
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null){
            if(playlist != null){
                mode = playlist.repeatMode;
            } else if(audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same lookup as getRepeatMode, for the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if(prefs != null){
            final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null){
            if(playlist != null){
                mode = playlist.shuffleMode;
            } else if(audioService != null){
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    private void savePosition(){
        if(layoutManager == null){
            return;
        }
        // The first completely visible row is stored. NO_POSITION, for instance with an empty list
        // or no row fully visible, becomes 0, so refreshAdapter always gets a usable index.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(position == RecyclerView.NO_POSITION){
            position = 0;
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putInt("listIndex", position);
                if(playlist != null){
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share icon is visible the share action is forced into the toolbar with its
        // icon; otherwise the item is removed from the menu.
        if(shareIconVisible){
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Enable the refresh action if we need it
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Inflation is complete at this point; the menu and its inflater are passed on to the base
        // class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }
    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if(shuffleMode != null){
            final SubMenu submenu = shuffleMode.getSubMenu();
            if(submenu != null){
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                final Playlist.ShuffleMode mode = getShuffleMode();
                int modeItem = R.id.shuffle_mode_off;
                if(mode != Playlist.ShuffleMode.SEQUENTIAL){
                    modeItem = R.id.shuffle_mode_on;
                }
                final MenuItem modeMenuItem = submenu.findItem(modeItem);
                if(modeMenuItem != null){
                    modeMenuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if(repeatMode != null){
            final SubMenu submenu = repeatMode.getSubMenu();
            if(submenu != null){
                final Playlist.RepeatMode mode = getRepeatMode();
                int modeItem;
                // Maps each repeat mode to its submenu item; OFF and any unlisted mode check
                // "off".
                switch(mode){
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        modeItem = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem modeMenuItem = submenu.findItem(modeItem);
                if(modeMenuItem != null){
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean wasHandled = false;
        switch (item.getItemId()) {
            // The shuffle cases leave wasHandled false, so the item is also passed to the base
            // class after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat selections are applied only with a loaded playlist; without one they fall
                // through to the base class.
                if(playlist != null){
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null){
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null){
                    wasHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                wasHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                wasHandled = true;
                // The list position is saved first, so refreshAdapter can scroll back once the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                // Google Analytics
                final String ANALYTICS_EVENT_ACTION = getAnalyticsEvent();
                final String ANALYTICS_EVENT_LABEL = getString(R.string.Audio113946_activity_title);
                // Two events are recorded: one with the fixed label and one with a null label.
                Analytics.trackEvent("Audio", "Refresh", "Audio113946");
                final String EVENT_NAME = "Refresh";
                Analytics.trackEvent("Audio", EVENT_NAME, null);
                break;
            case R.id.stop:
                wasHandled = true;
                if(audioService != null){
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                wasHandled = true;
                String shareText = "";
                // Share text comes from the service's now-playing text, ignoring the no_track
                // placeholder and appending the URI of a remote item. Otherwise it comes from the
                // local current item through getShareText, and as a last resort from a track
                // label, so the shared text is never empty.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1){
                    shareText = getShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            default:
                break;
        }
        if (!wasHandled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStateTask();
            // The activity reference must be set before execute, because doInBackground
            // dereferences it immediately.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    private boolean isPlayingThisPlaylist() {
        // True only when both the service and a local playlist exist and isSameAs matches the
        // service's playlist; the seek bar, play/pause buttons, broadcasts and prev/next all
        // depend on this.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry carries the action as its group id and the track index as its item id;
     * onContextItemSelected decodes them the same way. The ringtone entry also requires a phone
     * radio, and the cache entries come from PlaylistAdapter, which is told whether this track is
     * the one the service is currently on.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        if(playlist != null && playlist.isValidIndex(trackIndex)){
            final AudioItem item = playlist.getItem(trackIndex);
            if(item != null){
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ID_FOR_TRACK_INFO, trackIndex, MENU_ORDER, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && isCellularPhone()){
                menu.add(MENU_ID_FOR_SET_AS_RINGTONE, trackIndex, MENU_ORDER, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed){
                menu.add(MENU_ID_FOR_SET_AS_NOTIFICATION, trackIndex, MENU_ORDER, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed){
                menu.add(MENU_ID_FOR_SET_AS_ALARM, trackIndex, MENU_ORDER, R.string.audio_context_menu_alarm_sound);
            }
            PlaylistAdapter.addCacheMenuItems(menu, trackIndex, item, cacheService, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex));
            if(shareAllowed){
                menu.add(MENU_ID_FOR_SHARE_TRACK, trackIndex, MENU_ORDER, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes straight to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_ID_FOR_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Save a reference to the AudioItem to get its track info once the dialog opens
                        audioItem.type.isLiveStream();
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // fetch for the pending item.
                        pendingAudioItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case MENU_ID_FOR_SHARE_TRACK:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            // Falls back to a track label when the item produced no text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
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
            case MENU_ID_FOR_SET_AS_ALARM:
                if (alarmAllowed) {
                    // Sound actions need WRITE_SETTINGS first (API 23 and up). With it granted,
                    // the flow continues with the storage permission; otherwise the settings
                    // screen is opened and onActivityResult resumes the flow.
                    if (canWriteSettings()){
                        requestSoundPermission(MENU_ID_FOR_SET_AS_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_FOR_SET_AS_ALARM, itemId);
                    }
                }
                break;
            case MENU_ID_FOR_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()){
                        requestSoundPermission(MENU_ID_FOR_SET_AS_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_FOR_SET_AS_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_ID_FOR_SET_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()){
                        requestSoundPermission(MENU_ID_FOR_SET_AS_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_FOR_SET_AS_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_ID_FOR_PLAY_TRACK_AFTER_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams are queued.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int notificationId = RequestCodes.next();
                            Playlist servicePlaylist = playlist;
                            String trackTitle = audioItem.title;

                            // Specify an intent to play the audio item after it is downloaded
                            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                                    this, AudioService.class);
                            // The play intent identifies the track by index, playlist id and
                            // manager action prefix, so the service can reload the playlist when
                            // the download finishes.
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if(servicePlaylist != null){
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                        servicePlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio113946_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()){
                                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", trackTitle);
                            }

                            // Provide an intent for reloading the playlist
                            Intent loadIntent = Audio113946_PlaylistManager.createLoadIntent(this,
                                    "Audio113946_playlist.json");
                            // Each PendingIntent gets its own request code from RequestCodes.
                            // PendingIntents that differ only in extras are treated as the same
                            // one by the system, so reusing a code would replace the earlier
                            // intent's extras instead of creating a new one.
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // notificationId from RequestCodes doubles as this PendingIntent's
                            // request code, keeping it distinct from the load PendingIntent's
                            // code.
                            PendingIntent playIntentPending =
                                    PendingIntent.getService(this, notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                            if (playIntentPending != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise an explicit DOWNLOAD intent with the same URI and
                                // autoplay extras starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playIntentPending);
                                } else {
                                    final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(intent);
                                }

                                // Google Analytics
                                final String ANALYTICS_EVENT_ACTION = getAnalyticsEvent();
                                final String ANALYTICS_EVENT_LABEL = getString(R.string.Audio113946_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio113946");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            case MENU_ID_FOR_DOWNLOAD_TRACK:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null){
                        if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
                            // Plain download without autoplay, again falling back to an intent
                            // when the service is not bound.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case MENU_ID_FOR_RESET_TRACK:
                // Cancelling requires a bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null){
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_ID_FOR_DELETE_TRACK:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_ID_FOR_PLAY_TRACK_NEXT: {
                // Plays the chosen track immediately, the same way the plain play entry does.
                playTrack(itemId);

                // Google Analytics
                final String ANALYTICS_EVENT_ACTION = getAnalyticsEvent();
                final String ANALYTICS_EVENT_LABEL = getString(R.string.Audio113946_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113946");
                break;
            }
            case MENU_ID_FOR_PLAY_TRACK: {
                playTrack(itemId);

                // Google Analytics
                final String ANALYTICS_EVENT_ACTION = getAnalyticsEvent();
                final String ANALYTICS_EVENT_LABEL = getString(R.string.Audio113946_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113946");
                break;
            }
            case MENU_ID_FOR_PAUSE_TRACK:
                // Pause and stop act only when the service is on this playlist and the chosen
                // track is its current one; any other track's entry does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_ID_FOR_STOP_TRACK:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_ID_FOR_RESUME_TRACK:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    // For the current track this seeks to 0 and clears the stored progress; for
                    // any other track only the stored progress is cleared, which needs the cache
                    // service. The list is then redrawn so the row shows the reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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
     * Records the pending action, then checks the storage permission. The group id doubles as the
     * permission request code, so onRequestPermissionsResult can switch on the same MENU_ID
     * constants. When already granted, the sound is set at once and the pending ids are cleared.
     */
    private void requestSoundPermission(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed, then ask the user for permission
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingGroupId is read at click time; it still holds the group
                                // id stored on entry, unless a later request replaced it.
                                ActivityCompat.requestPermissions(Audio113946.this,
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
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(explanation, listener, cancelListener);
            } else {
                // No explanation needed, ask the user for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            // Permission has already been granted
            switch (groupId) {
                case MENU_ID_FOR_SET_AS_ALARM:
                    setSoundFromTrack(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                case MENU_ID_FOR_SET_AS_NOTIFICATION:
                    setSoundFromTrack(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ID_FOR_SET_AS_RINGTONE:
                    setSoundFromTrack(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }
    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener,
                              DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissionsToRequest[], int[] grantResults) {
        // The request code is the menu group id used in requestSoundPermission; the track index
        // comes from pendingItemId, because the permission result carries none.
        switch (requestCode) {
            case MENU_ID_FOR_SET_AS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case MENU_ID_FOR_SET_AS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ID_FOR_SET_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissionsToRequest, grantResults);
            }
        }
        // The pending ids are cleared after every result, granted or not, including codes passed
        // on to the base class.
        pendingGroupId = -1;
        pendingItemId = -1;
    }
    /**
     * Records the pending action and explains the need, then opens the system's
     * manage-write-settings screen for this package. The outcome comes back through
     * onActivityResult with PERMISSION_WRITE_SETTINGS; declining or cancelling clears the pending
     * ids.
     */
    private void requestWriteSettingsPermission(final int groupId, final int itemId){
        pendingGroupId = groupId;
        pendingItemId = itemId;

        // Explain why the permission is needed, then ask the user for permission
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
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
            public final void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(explanation, listener, cancelListener);
    }
    private boolean canWriteSettings(){
        // Before API 23 (M) there is no per-app write-settings permission, so writing is treated
        // as allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Runs its UI work through the main-thread handler, so result listeners may call it from any
     * thread. The pending references are cleared right away. A result other than the empty
     * metadata makes the title the item title, two line separators and the song title, e.g. "Live"
     * and "Hymn" give "Live", blank line, "Hymn"; status, listener, peak, max and bitrate lines
     * are added beneath. Artist, album and year are blanked, the description comes from the item
     * and the scroll resets to 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result){
        metadataTask = null;
        pendingAudioItem = null;
        if(handler != null){
            handler.post(new Runnable() {
                @Override
                public final void run(){
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    if(result != null && result != ShoutcastMetadata.empty()){
                        String newline = System.getProperty("line.separator");
                        if(result.getSongTitle().length() > 0){
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // status 0 selects the offline text, and any other value selects the
                        // online text.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // Google Analytics
                    final String ANALYTICS_EVENT_ACTION = "Show Track Info";
                    // The analytics label depends on whether the item's URI differs from
                    // lastBadInfoUrl.
                    final boolean newInfo = isNewInfoUrl(item.uri);
                    if(newInfo){
                        Analytics.trackEvent("Audio", ANALYTICS_EVENT_ACTION, "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", ANALYTICS_EVENT_ACTION, "Invalid 7.html");
                    }
                }
            });
        }
    }
    /**
     * False for a null id or one equal to lastBadInfoUrl; any other URI counts as new.
     */
    private boolean isNewInfoUrl(final String id){
        return (id == null || id.equals(lastBadInfoUrl)) ? false : true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: each is created once per id and reused, onPrepareDialog runs on every
        // showDialog, and removeDialog discards one so the next show recreates it.
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling acts only while a fetch task exists; it stops the
                                // task, forgets the item and discards the dialog.
                                if(metadataTask != null){
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingAudioItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
        switch(id){
            case TRACK_INFO_DIALOG:
                // Filled only after showTrackInfo has set the data and the view exists; otherwise
                // the dialog keeps its previous contents.
                if(!showingTrackInfo || trackInfoView == null){
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleText != null){
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0){
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together,
                // depending on whether its string is non-empty; the same pattern repeats for
                // album, year, stream stats and description.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                    if(artistTitle != null){
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null){
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null){
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistTitle != null){
                        artistTitle.setVisibility(View.GONE);
                    }
                    if(artistLine != null){
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null){
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                    if(albumTitle != null){
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null){
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null){
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumTitle != null){
                        albumTitle.setVisibility(View.GONE);
                    }
                    if(albumLine != null){
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null){
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0){
                    if(yearTitle != null){
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null){
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null){
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearTitle != null){
                        yearTitle.setVisibility(View.GONE);
                    }
                    if(yearLine != null){
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null){
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                    if(shoutcastTitle != null){
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null){
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null){
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastTitle != null){
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null){
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null){
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                    if(descriptionTitle != null){
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null){
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null){
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the track info
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null){
                            // Posted so it runs after layout: ScrollView.scrollTo clamps to the
                            // content height, which is unknown before layout, so an earlier call
                            // would end at 0.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionTitle != null){
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null){
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null){
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem item = pendingAudioItem;
                // Without a pending item there is nothing to fetch, so a failure task is posted to
                // the handler and an error event recorded.
                if(item == null){
                    if(handler != null){
                        handler.post(new Audio113946TrackInfoFailedTask(this));
                    }
                    // Google Analytics
                    final String ANALYTICS_EVENT_ACTION = "Show Track Info";
                    final String ANALYTICS_EVENT_LABEL = "Error (AudioItem null)";
                    Analytics.trackEvent("Audio", ANALYTICS_EVENT_ACTION, ANALYTICS_EVENT_LABEL);
                    return;
                }
                // A live stream whose URI equals lastBadInfoUrl gets empty metadata at once; any
                // other live stream starts a MetadataFetchTask whose listener later calls back
                // with the result.
                if(item.type.isLiveStream()){
                    if(!isNewInfoUrl(item.uri)){
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    } else {
                        pendingAudioItem = item;

                        TrackInfoLoader.ResultListener listener = new Audio113946TrackDownloadListener(this, item);
                        final MetadataFetchTask trackInfoRequest = new MetadataFetchTask(listener);

                        metadataTask = trackInfoRequest;
                        trackInfoRequest.execute(item.uri);
                    }
                } else {
                    pendingAudioItem = item;

                    MetadataCallback listener = new Audio113946TrackInfoCallback(this, item);

                    // Asset items are opened from the APK's assets, with the playlist folder
                    // prepended when set. For example, folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3". If opening fails, the fetch state is cleared and an error
                    // task is posted. Other items are fetched through RemoteInfoTask from their
                    // URI.
                    if(item.isAsset()){
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        metadataTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)){
                                fileName = playlist.folder + "/" + fileName;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingAudioItem = null;
                            if(handler != null){
                                handler.post(new Audio113946TrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        metadataTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
                break;
        }
    }
    /**
     * The MENU_ID constants are context-menu group ids and also serve as permission request codes,
     * so they must stay distinct from one another. The dialog ids 2 and 3 live in a separate
     * namespace, so TRACK_INFO_DIALOG sharing the value 2 with the notification group causes no
     * clash.
     */
    protected final static int MENU_ORDER = 0;
    /**
     * Request code for the write-settings screen started with startActivityForResult.
     */
    private final static int PERMISSION_WRITE_SETTINGS = 50;
    private final static int MENU_ID_FOR_SET_AS_RINGTONE = 1;
    private final static int MENU_ID_FOR_SET_AS_NOTIFICATION = 2;
    private final static int MENU_ID_FOR_SET_AS_ALARM = 3;
    private final static int MENU_ID_FOR_SHARE_TRACK = 4;
    protected final static int MENU_ID_FOR_TRACK_INFO = 6;
    private final static int MENU_ID_FOR_PLAY_TRACK_AFTER_DOWNLOAD = 11;
    private final static int MENU_ID_FOR_DOWNLOAD_TRACK = 12;
    private final static int MENU_ID_FOR_RESET_TRACK = 13;
    private final static int MENU_ID_FOR_PLAY_TRACK = 14;
    private final static int MENU_ID_FOR_PLAY_TRACK_NEXT = 15;
    private final static int MENU_ID_FOR_PAUSE_TRACK = 16;
    private final static int MENU_ID_FOR_STOP_TRACK = 17;
    private final static int MENU_ID_FOR_RESUME_TRACK = 18;
    private final static int MENU_ID_FOR_DELETE_TRACK = 19;
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int TRACK_INFO_PROGRESS_DIALOG = 3;
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS:
                // The grant is read again through canWriteSettings, without looking at resultCode.
                // When granted and an action is pending, the flow continues with the storage
                // permission step; otherwise the pending ids are cleared.
                if (canWriteSettings()){
                    if (pendingGroupId != -1 && pendingItemId != -1){
                        // Resume the actions it was performing before needing permission
                        requestSoundPermission(pendingGroupId, pendingItemId);
                    }
                } else {
                    pendingGroupId = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    private boolean isCellularPhone(){
        final TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE, such as on a tablet
        // without a radio, makes this false.
        if(telephonyManager == null){
            return true;
        }
        return (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
    }
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, the device has a phone radio. Each
     * failure shows its own toast. On success the item, the playlist folder and the ringtone type
     * are handed to SetRingtoneService.
     */
    private void setSoundFromTrack(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem audioItem = playlist != null && playlist.isValidIndex(itemId) ?
                playlist.getItem(itemId) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(audioItem.type.isLiveStream()){
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    /**
     * Only the alarm, notification and ringtone types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType){
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }
    /**
     * Appends album, artist and year in parentheses, comma-separated, after the title. For
     * example, title "John 3", album "NT" and year "2001" give "John 3 (NT, 2001)", and a remote
     * item then gets a space and its URI. Without a title the URI alone is used, and the result is
     * always formatted through the listening_to string.
     */
    private String getShareText(final AudioItem audioItem){
        String shareText = "";
        if(audioItem != null){
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                shareText = title;

                if (audioItem.isRemote()) {
                    // Append the URI, separated by a space when there is a title
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else {
                final String URI_key = audioItem.uri;
                if (URI_key != null && URI_key.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if(audioService != null){
                    // Hands the playlist to the service and resumes its current index, or index 0
                    // with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", (playlist != null ?
                            playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    // Google Analytics
                    final String ANALYTICS_EVENT_ACTION = getAnalyticsEvent();
                    final String ANALYTICS_EVENT_LABEL = getString(R.string.Audio113946_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113946");
                }
            } else if (viewId == R.id.pause) {
                if(audioService != null){
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if(audioService != null){
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist it moves to the previous track itself;
                // otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    // Rely on the service to advance tracks
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null){
                        // Move back locally
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Rely on the service to advance tracks
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null){
                        // Advance locally
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(viewId == R.id.indicator_shuffle){
                // Toggle the shuffle-sequential mode and post a Toast about it
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE.
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat){
                // Cycle repeat mode and post a Toast about it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch(repeatMode){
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
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Also clears the deferred flag, so a menu created afterwards does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * These views are looked up lazily by their setters; onStop nulls trackTitleView and seekBar,
     * which forces a fresh lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Default STREAM; onStart replaces it with the stored default play mode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Each tick flips the current-time label between visible and invisible. The Paused state
     * starts the timer, and resetTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if(currentTimeView != null){
                        if(titleBlinkOn){
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });
    /**
     * Looks up the seek bar on every call. Without a service on this playlist everything is reset
     * to the idle state and the list redrawn. Otherwise the seek bar's maximum becomes the track
     * duration in milliseconds, position and total are shown, with -1 meaning unknown and shown as
     * "0:00", and while playing the progress updater is scheduled one second ahead.
     */
    private void updatePlayerUi(){
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null){
            if(audioService == null || !isPlayingThisPlaylist()){
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()){
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when the view is not yet bound or
                    // the status is empty or the no_track placeholder, so an error or now-playing
                    // message already shown is kept.
                    if(trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))){
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPos = audioService.getCurrentPosition();
                    if(currentPos != -1){
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalDuration = audioService.getDuration();
                    if(totalDuration != -1){
                        setTotalTime(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set the SeekBar change listener so the user can skip ahead
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }
    /**
     * Asks the manager to load the JSON file, accepting it only within the given maximum age. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(final long maxPlaylistAgeMillisecs){
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.action.LOAD", null,
                this, Audio113946_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113946_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillisecs);
        startService(intent);
    }
    /**
     * The playlist travels to the manager through its static setter rather than the intent, so it
     * must be set before startService; the file name matches the one loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.action.SAVE", null,
                this, Audio113946_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113946_playlist.json");
        Audio113946_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void setPlayPauseVisible(boolean isPlaying){
        // Playback of another playlist counts as not playing here, so that case shows the play
        // button; exactly one of play and pause is visible.
        isPlaying &= isPlayingThisPlaylist();
        if(playButton == null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if(isPlaying){
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if(isPlaying){
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode){
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null){
            // SHUFFLE only tints the current drawable with the accent; the other modes reset the
            // drawable and tint it with the secondary color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }
    private void updateRepeatIcon(Playlist.RepeatMode mode){
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIcon != null){
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and ONE_TRACK use the
            // accent tint, and OFF uses the secondary tint.
            switch (mode){
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(colorPrimary);
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private Toast toast = null;
    /**
     * Empty messages are ignored; a single Toast instance is created lazily and reused, with its
     * text replaced on each call.
     */
    private void showToast(final String message){
        if(message == null || message.length() <= 0){
            return;
        }
        if(toast == null){
            final int dur = Toast.LENGTH_SHORT;
            toast = Toast.makeText(this, "", dur);
        }
        if(toast != null){
            toast.setText(message);
            toast.show();
        }
    }
    /**
     * Updates the seek bar and time label from the service's position and reposts itself every
     * second only while playing. It stops after a pause or stop until updatePlayerUi schedules it
     * again; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int millisecs = audioService.getCurrentPosition();
                if(millisecs != -1){
                    seekBar.setProgress(millisecs);
                    setCurrentTime(TimeFormatter.format(millisecs));
                } else {
                    seekBar.setProgress(millisecs);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private void setTotalTime(String text) {
        if(totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTrackTitle(final String title) {
        // statusText is recorded even when the view is not found, so the text survives in the
        // saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void resetTimeBlink() {
        // Only acts once the time view has been found; it stops blinking and forces the label
        // visible.
        if(blinkTimer != null && currentTimeView != null){
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps the name to.
     */
    private boolean isCachedFile(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }
    /**
     * Hands a newly loaded playlist to the service while carrying over its position. If the
     * service's playlist neither matches the playlist field nor is the same as the new one, the
     * method returns without touching the service. Otherwise it copies the service's playback
     * state and finally installs the new playlist with start position 0; with no service playlist
     * it installs the new one directly.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int playlistTrack = servicePlaylist.getCurrentIndex();
                    if (playlistTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(playlistTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistTrack = newPlaylist.indexOf(audioItem);
                            if (playlistTrack == -1) {
                                playlistTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistTrack)) {
                        newPlaylist.setCurrentIndex(playlistTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is on this playlist, so another
            // playlist's playback never changes this screen.
            if(!isPlayingThisPlaylist()){
                return;
            }
            if("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)){
                final String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                final int playerTypeIndex = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // The state arrives as its enum name; the name must match an
                // AudioService.PlaybackState constant, or valueOf throws.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button, resets the time to zero and takes
                    // the title from the service.
                    case Preparing:
                        if(audioService != null){
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        resetTimeBlink();
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // A full refresh, which also restarts the one-second progress updater.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null){
                            blinkTimer.start();
                        }
                        break;
                    // Stopped zeroes the seek bar and time, shows the play button and clears the
                    // title, unless the title is the no_track placeholder.
                    case Stopped:
                        if(seekBar == null){
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetTimeBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)){
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                String titleText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text arriving while the
                // service is stopped and a title is shown is replaced by an empty title.
                if(titleText != null && titleText.length() != 0){
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))){
                        titleText = "";
                    }
                } else {
                    titleText = getString(R.string.no_track);
                }
                setTrackTitle(titleText);
            } else if("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)){

            } else if("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)){
                final String errMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if(errMessage != null){
                    // Error messages take over the title line until the next state or text
                    // broadcast.
                    setTrackTitle(errMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)){

            } else if("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)){

            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // Must be computed before the playlist field is replaced, because it compares the
                // service's playlist with the previous local one; a service with no playlist also
                // counts as the same.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored shuffle and repeat modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio113946_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saved again after loading, so the file reflects the modes just applied.
                    savePlaylist();

                    if(isSamePlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // Restarts the blink when the service is already paused on the newly loaded
                    // playlist.
                    if(audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused){
                        if (blinkTimer != null){
                            blinkTimer.start();
                        }
                    }
                }
            } else if("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // No usable saved playlist, so the manager is asked to expand one from the
                // resource arrays instead.
                expandPlaylist();
            } else if("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same steps as PLAYLIST_LOADED but without saving, since the expand request
                // already asked the manager to save; the refresh animation stops in any case.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio113946_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(isSamePlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){

            } else if("com.dalvitix.dev3.englishaudiobible.Audio113946.PlaylistManager.broadcast.ERROR".equals(action)){
                String errStatus = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if(errStatus != null){
                    PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
                    // Only ERROR_EXPANDING ends the refresh animation; load and save errors are
                    // left without a visible reaction here.
                    switch(status){
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
    @Override
    protected void onUserLeaveHint() {}
    /**
     * Reconciles cache entries with files on disk and with the service's playback. For each entry,
     * a cached flag without a file (or with caching disabled) is cleared, and a DOWNLOADED state
     * becomes cached or NONE depending on the file. With auto-download on, a QUEUED downloadable
     * non-live item is downloaded. Otherwise a PLAYING or STREAMING entry that is not the
     * service's current track becomes STOPPED, and that current track gets PLAYING, STREAMING or
     * PAUSED. Any change makes onPostExecute redraw the list.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Object>{
        Audio113946 activity;
        @Override
        protected final Object doInBackground(final Object[] ignored){
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCacheEnabled();
                final boolean autoPlayEnabled = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null){
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isPausedAudio is only ever used together with playingThisPlaylist, so
                    // comparing against AudioItem.empty() for another playlist never affects the
                    // result.
                    final AudioItem pausedItem = (playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        // Checked on every item, so cancel(true) from startPlaylistCacheTask or
                        // onStop stops the scan after the current item.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null){
                            final String URI_key = item.uri;
                            final boolean isPausedAudio = item.isSameAs(pausedItem);
                            if (activity.cacheService.hasEntry(URI_key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(URI_key);
                                if (cacheItem.cached) {
                                    final boolean cachedFileExists = cachingEnabled &&
                                            activity.isCachedFile(URI_key);
                                    if (!cachedFileExists) {
                                        // The file was downloaded, but deleted later
                                        activity.cacheService.setInCache(URI_key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cachedFileExists = cachingEnabled &&
                                            activity.isCachedFile(URI_key);
                                    if (cachedFileExists) {
                                        activity.cacheService.setInCache(URI_key, true);
                                    } else {
                                        // The file was downloaded, but deleted later
                                        activity.cacheService.setState(URI_key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                if(!autoPlayEnabled ||
                                        state != CacheItem.CacheState.QUEUED){
                                    if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING)
                                            && (!playingThisPlaylist || !isPausedAudio)) {
                                        activity.cacheService.setState(URI_key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                } else if(item.isDownloadable() && !item.type.isLiveStream()){
                                    activity.cacheService.download(item.uri, false);
                                }
                            }
                            // The service's current track is updated even without an existing
                            // cache entry; a stopped or preparing service leaves it unchanged and
                            // skips to the next item.
                            if (playingThisPlaylist && isPausedAudio){
                                if(activity.audioService.isPlaying()){
                                    if(activity.audioService.isStreaming()){
                                        activity.cacheService.setState(URI_key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(URI_key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()){
                                    activity.cacheService.setState(URI_key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file reconciliation runs; no playback
                    // states are touched.
                    for (int i = 0, len = activity.playlist.size(); i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if(item != null){
                            final String URI_key = item.uri;
                            if (activity.cacheService.hasEntry(URI_key)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(URI_key);
                                if (cacheItem.cached) {
                                    final boolean cachedFileExists = cachingEnabled &&
                                            activity.isCachedFile(URI_key);
                                    if (!cachedFileExists) {
                                        // The file was downloaded, but deleted later
                                        activity.cacheService.setInCache(URI_key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cachedFileExists = cachingEnabled &&
                                            activity.isCachedFile(URI_key);
                                    if (cachedFileExists) {
                                        activity.cacheService.setInCache(URI_key, true);
                                    } else {
                                        // The file was downloaded, but deleted later
                                        activity.cacheService.setState(URI_key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null){
                AudioCacheService service = activity.cacheService;
            }
            // The changed flag is returned boxed and unboxed again in onPostExecute.
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(final Object isDirty){
            final Boolean isDirt = (Boolean) isDirty;
            // Runs on the main thread; the list is redrawn only for an uncancelled scan that
            // changed something.
            if(!isCancelled() && isDirt){
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled(){

        }
    }
}
