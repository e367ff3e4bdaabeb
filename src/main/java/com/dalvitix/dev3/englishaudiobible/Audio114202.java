/*
 * Runs one playlist screen for audio tracks. It inflates the player controls, builds or requests
 * the track list, and binds to AudioService for playback and to AudioCacheService for downloads.
 * It keeps buttons, seek bar, title and list rows in step with local broadcasts from those
 * services and from Audio114202_PlaylistManager. Commands go out as intents started on the
 * service, and state comes back through the receivers and the bound service object, so most
 * refreshes end in updatePlayerState or the adapter's notifyDataSetChanged. An expandable playlist
 * is loaded, expanded and saved as Audio114202_playlist.json by the manager, whose broadcasts
 * replace currentPlaylist and pass it to the service through syncServicePlaylist. Bindings and
 * receivers live from onStart to onStop, so service and view references are null-checked almost
 * everywhere.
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

public class Audio114202 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    /**
     * Static, so one helper serves every instance of this activity; isHelperEnabled asks it with
     * the fixed key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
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
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114202_activity_title);
    }
    /**
     * Last background color accepted by applyColors; it stays 0 until a value other than -1
     * arrives.
     */
    private int controlsBackgroundColor;
    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // -1 means no background color is given, so the controls keep their background. The
        // foreground still goes to applyThemeColors, where -1 likewise means the color is taken
        // from the toolbar theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            // This view may be missing before the controls stub is inflated, or if the inflated
            // layout carries another id, hence the null check.
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Starts at -1 and is passed to TrackLabels.getLabel to build a fallback share text when no
     * title or link is available.
     */
    int displayedTrackIndex = -1;

    // analytics strings
    private static String analyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Replaced in onStart by the default play mode stored in PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Full tint for play, pause, previous, next and the time and title texts; applyThemeColors
     * replaces it with the given color or the toolbar theme's text color.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Dimmer tint that marks shuffle and repeat as off. It equals themeColor unless a toolbar
     * theme resolves, in which case ThemeUtils.getInactiveColor derives it from themeColor.
     */
    private int themeAccentColor = 0xdfffffff;

    /**
     * Local broadcasts stay inside this app's process; all three receivers are registered on this
     * instance in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Set by playerConnection when the binding completes and cleared only in onDestroy, so it can
     * still point at the service between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; when it is null, download, cancel and delete requests fall back to
     * intents started on AudioCacheService.
     */
    private AudioCacheService cacheService;
    private TrackInfoLoader playlistCallback;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Non-null only while the options menu holds a refresh entry; without it startRefreshSpinner
     * records the request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound turns true when the connection arrives and bindRequested as soon as bindService
     * is called. Together they stop onStart from binding twice and tell onStop to unbind even a
     * request that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Tracks the cache binding; onStop clears it after unbinding.
     */
    private boolean cacheBound;

    /**
     * Which context action (group 1 ringtone, 2 notification, 3 alarm) and which track position
     * wait on a permission prompt or on the system write-settings screen; -1 means nothing waits.
     * onRequestPermissionsResult and onActivityResult read them back.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Feature switches for the menus. With these values the ringtone, notification and alarm items
     * are not added to the track menu, while both the track share item and the toolbar share item
     * are.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean contextShareEnabled = true;
    private boolean shareEnabled = true;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the broadcast manager and controls must exist before saved state is
        // restored, because restoring a status text writes into the title view and a playlist load
        // may start right after.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio114202_activity_title);

        // The controls come from a ViewStub. setInflatedId(View.NO_ID) lets the inflated layout
        // keep its own root id, and the stub is hidden if inflation yields no view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button that exists in the layout routes its taps to onClick, which tells them apart
        // by view id.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // audio_main must contain this RecyclerView, because it is dereferenced here and in
        // several methods without a null check. A fixed size lets it skip relayout when the
        // adapter contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info dialog state. trackInfoActive becomes true if the dialog was
        // showing or a metadata fetch was pending (a saved pendingItem), and a true value changes
        // the age limit of the playlist load below.
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(K_SHOWING_TRACKINFO);
            showingTrackInfo = trackInfoActive;
            lastInvalidHtml = savedInstanceState.getString(K_TRACKINFO_BAD7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(K_GETTING_TRACKINFO);
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(K_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(K_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(K_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(K_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(K_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(K_TRACKINFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(K_TRACKINFO_SCROLLY, 0);
            // A saved status line is shown again at once and also becomes statusText again through
            // setTrackTitle.
            statusText = savedInstanceState.getString(K_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags decide whether the refresh menu entry appears and whether its
            // spinner starts as soon as the menu is built.
            progressWhenReady = savedInstanceState.getBoolean(K_WAITING_REFRESH);
            needRefresh = savedInstanceState.getBoolean(K_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(K_PLAYLIST_CLICKABLE);
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index to play once both the playlist and the service are ready; -1 means
            // none. refreshPlaylistList or onServiceConnected consumes it and resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumeAutoPlay = false;

        // If the manager is not already loading or expanding, the choice is made now: an
        // expandable playlist is requested through the manager and the refresh entry is enabled,
        // while a fixed playlist is built straight from the resource arrays and shown.
        if (!Audio114202_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio114202_track_types,
                    R.array.Audio114202_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a fresh start with no dialog state passes a maximum age of 86,400,000
                // ms, which is 24 hours; with the dialog showing or its fetch pending, it passes 0
                // instead.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Builds the fixed playlist from the parallel files, titles, descriptions and
                // types arrays, with the repeat and shuffle modes taken from preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio114202/playlist_254216_214224_114202";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio114202_track_files,
                        R.array.Audio114202_track_titles,
                        R.array.Audio114202_track_descriptions,
                        R.array.Audio114202_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = getRepeatMode();
                // expandPlaylist uses the same id and path, so both ways of building the playlist
                // produce the same identity.
                trackBuilder.id = getClass().getName();
                currentPlaylist = trackBuilder.build();
                refreshPlaylistList();
            }
        } else {
            // When the manager is busy, its result arrives later through PlaylistManagerReceiver.
            // Only a fresh start must compute playlistExpandable here, because restored state
            // already holds it and needRefresh.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio114202_track_types,
                        R.array.Audio114202_track_files);
            }
            // An expansion in progress shows the spinner; if the menu does not exist yet, the
            // request is kept in progressWhenReady.
            if (Audio114202_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Read only when the window manager provides a default display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Colors the controls from the toolbar theme until applyColors supplies a foreground
        // color.
        applyThemeColors(-1);
    }

    /** Tints the player controls; -1 takes the color from the toolbar theme. */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeColor = color;
        }
        // The accent starts equal to themeColor and is dimmed only when the toolbar theme
        // attribute resolves; a theme resource id of 0 means there is no such theme.
        themeAccentColor = themeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        // Play, pause, previous, next, the title and both times get the full color. Shuffle and
        // repeat get the accent color, which updateShuffleButton and updateRepeatButton later
        // switch to show on or off.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onStart() {
        // Each start binds the services and registers the receivers; onStop undoes the same steps,
        // so these two must stay paired.
        super.onStart();
        {
            // Read again on every start, so a change made on another screen takes effect here.
            streamType = PodcastPreferences.getDefaultPlayMode(this);

            // bindRequested is set before the bind so that onStop unbinds even if the connection
            // has not arrived. BIND_AUTO_CREATE creates AudioService if it is not running.
            if (!serviceBound && !bindRequested) {
                bindRequested = true;
                Intent svc = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
                svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            }
            // The cache service is started as well as bound, so a download goes on after onStop
            // unbinds it.
            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started before it is bound so it keeps running after the unbind in onStop.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
            // A receiver is created only when absent, and onStop unregisters and nulls each one,
            // so every start registers one of each.
            if (audioReceiver == null) {
                // Playback state, now-playing text, position, track change and error broadcasts
                // from AudioService, all handled by AudioServiceReceiver.
                IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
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
            // Ringtone results from SetRingtoneService, which setAsRingtone starts.
            if (ringtoneReceiver == null) {
                IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(ringtoneReceiver, filter);
                }
            }
            // Load, not-loaded, save, expand and error results from Audio114202_PlaylistManager,
            // handled by PlaylistManagerReceiver.
            if (playlistReceiver == null) {
                IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, filter);
                }
            }
        }
        // If audioService remains from an earlier binding, the controls reflect it at once;
        // otherwise they show the idle state until onServiceConnected calls this again.
        updatePlayerState();
    }

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; it gates the
     * manager requests in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    @Override
    protected void onRestart() {
        // On return from the stopped state, a manager status of EXPANDED starts a new expansion
        // and SAVED reloads the file with the 24-hour age limit; any other status starts nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus listStatus = Audio114202_PlaylistManager.getStatus(this);

            if (listStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (listStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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

        // Storing the first fully visible row lets refreshPlaylistList scroll back to it after the
        // next load.
        savePosition();
        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean resumeAutoPlay;
    private boolean retainingConfig;
    @Override
    protected void onStop() {
        super.onStop();

        {
            // Saves the expandable playlist unless the manager is already saving or expanding.
            if (playlistExpandable) {
                if (!Audio114202_PlaylistManager.isSavingOrExpanding(this)) {
                    savePlaylistToDisk();
                }
            }

            // The scan reads the activity's services and playlist from a worker thread, so it is
            // cancelled before those services are unbound.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

            // bindRequested covers a bind that has not connected yet, which still has to be
            // unbound.
            if (serviceBound || bindRequested) {
                unbindService(playerConnection);
                serviceBound = false;
                bindRequested = false;
            }
            // Unbound without a check, matching the bind in onStart that is also made without one;
            // the started cache service keeps running.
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

            // Dropping these references forces new lookups. A null trackTitleView also lets
            // updatePlayerState replace the title with the service's now-playing text on the next
            // refresh.
            trackTitleView = null;
            seekBar = null;

            // Collapses the refresh spinner and clears any deferred spinner request.
            stopRefreshSpinner();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch and stops the blink timer so that no posted work touches this
        // activity after it is destroyed.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being kept across a configuration change; onPause sets it back
        // to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys under which onSaveInstanceState stores state and onCreate reads it back. The key text
     * does not always follow the field name; for example K_PLAYLIST_CLICKABLE holds
     * playlistExpandable.
     */
    private static final String K_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String K_TRACKINFO_BAD7HTML = "LastBad7Html";
    private static final String K_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String K_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static final String K_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String K_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String K_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String K_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String K_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String K_TRACKINFO_DESC = "TrackInfoDescription";
    private static final String K_STATUS_TEXT = "StatusText";
    private static final String K_WAITING_REFRESH = "StartProgressWhenActionReady";
    private static final String K_NEED_REFRESH = "NeedRefreshAction";
    private static final String K_PLAYLIST_CLICKABLE = "PlaylistIsExpandable";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; onCreate treats its presence as a
        // dialog still in progress.
        if (pendingItem != null) outState.putParcelable(K_GETTING_TRACKINFO, pendingItem);
        outState.putString(K_TRACKINFO_BAD7HTML, lastInvalidHtml);
        outState.putBoolean(K_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(K_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(K_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(K_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(K_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(K_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(K_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(K_TRACKINFO_DESC, trackInfoDescription);
        outState.putBoolean(K_WAITING_REFRESH, progressWhenReady);
        outState.putBoolean(K_NEED_REFRESH, needRefresh);
        outState.putBoolean(K_PLAYLIST_CLICKABLE, playlistExpandable);
        outState.putString(K_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist built here without tracks but with path, modes and id, then
     * asks it to fill that playlist from the four resource arrays and save it. The outcome returns
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114202_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio114202/playlist_254216_214224_114202";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The playlist travels through the manager's static setLoadedPlaylist rather than the
        // intent, so it is set before the service is started.
        Audio114202_PlaylistManager.setLoadedPlaylist(builder.build());

        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114202_track_files);
        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114202_track_titles);
        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114202_track_descriptions);
        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114202_track_types);
        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114202_playlist.json");
        // Asks the manager to write the expanded list to disk itself, which is why the
        // PLAYLIST_EXPANDED handler does not save again.
        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(svc);
        // The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    /**
     * Asks the manager to read Audio114202_playlist.json, with maxAge in milliseconds. The result
     * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver start an
     * expansion.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent svc = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.action.LOAD", null, this, Audio114202_PlaylistManager.class);
        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114202_playlist.json");
        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
    }

    /**
     * The playlist to save is passed through setLoadedPlaylist before the SAVE action starts, the
     * same hand-off expandPlaylist uses.
     */
    private void savePlaylistToDisk() {
        Intent svc = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.action.SAVE", null, this, Audio114202_PlaylistManager.class);
        svc.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114202_playlist.json");
        Audio114202_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(svc);
    }

    /**
     * Package-visible so CacheSyncTask can read it from its worker thread.
     */
    Playlist currentPlaylist;
    /**
     * Keeps the refresh entry in the options menu; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Called after each new playlist. It shows the list, rescans cache state, scrolls back to the
     * saved row and then decides whether to start playback.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) return;
        // The first call creates the adapter; later calls only swap its playlist, which keeps the
        // existing adapter attached to the view.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
            currentPlaylist, R.layout.audio_list_row_audio114202);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Cache flags may differ for the new list, so a fresh scan replaces any running one.
        startPlaylistCacheTask();

        // This is the activity's own preferences file, written by savePosition, not the shared
        // file that getPrefs opens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays and
        // autoPlayTrack drops to -1. If the service is paused on this same playlist, nothing
        // starts, so the paused track is left alone. With no index and resumeAutoPlay false, the
        // method returns here.
        if (currentPlaylist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (resumeAutoPlay == false) {
                    return;
                }
                else {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(0);
                    }
                }
                resumeAutoPlay = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // A negative position is ignored, so no item is played.
        if (position < 0) return;

        playTrack(position);

        analyticsEventName();
        getString(R.string.Audio114202_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114202");
    }

    /**
     * Item ids carry the track position and group ids pick the action: 6 track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share. onContextItemSelected decodes the same pairs.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {

            AudioItem selectedItem = currentPlaylist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // The track-info entry is offered only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry appears only on a device with telephony.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // The final argument is true only when the service holds this playlist and the row is
            // its current index.
            PlaylistAdapter.addCacheMenuItems(menu, position, selectedItem, cacheService, audioService, isPlayingPlaylist() && currentPlaylist.isCurrentIndex(position));
            if (contextShareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The position is kept in pendingItemId so that the permission callbacks can finish the action
     * later.
     */
    private void checkRingtonePermission(int groupId, int position) {
        pendingGroupId  = groupId;
        pendingItemId = position;

        // If storage writing is already granted, the action runs at once in the else branch;
        // otherwise the user is asked first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // With a rationale needed, the dialog explains first; OK then requests the
                // permission and Cancel, any other button or dismissal clears the pending action.
                showPermissionDialog( getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the group id (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio114202.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroupId);
                                // pendingGroupId is reset when the callback is received
                                return;

                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                }
                );
            }
            else {
                // No rationale is needed, so the system prompt is shown directly, again with the
                // group id as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
                // pendingGroupId is reset when the callback is received
            }
        }
        else {
            // Permission is already held: the group id picks the RingtoneManager type and the
            // pending action is cleared right away.
            switch (groupId) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String message
            , DialogInterface.OnClickListener onClickListener
            , DialogInterface.OnCancelListener onCancelListener) {

        // Both buttons share one click listener, which tells them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE value it receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the group ids sent by checkRingtonePermission, and pendingItemId
     * still holds the track position. An empty result array means the prompt was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode
            , String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whatever the result, so a late callback cannot act on an
        // old position.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * On OK, the system write-settings screen opens with request code 50; onActivityResult then
     * checks the permission again and continues with the storage check.
     */
    private void checkWriteSettingsPermission(int groupId, int position) {
        this.pendingGroupId = groupId;
        this.pendingItemId = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int w) {
                switch (w) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Targets this app's own entry on the write-settings screen by its package
                        // URI.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        }
        , new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        );
    }

    /**
     * The write-settings grant exists only from Android 6.0 (API 23); earlier versions always
     * allow writing.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Uses the same encoding as onCreateTrackContextMenu: the item id is the track position and
     * the group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 marks a cancelled menu, which goes to the superclass untouched.
        if (position == -1) { // menu canceled
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and opens dialog 3, whose onPrepareDialog starts the metadata fetch
            // that later opens dialog 2.
            case 6:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // The ringtone, notification and alarm cases first need the write-settings grant, then
            // the storage grant, and only then does setAsRingtone run.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, position);
                    }
                    else {
                        checkWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, position);
                    }
                    else {
                        checkWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, position);
                    }
                    else {
                        checkWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (contextShareEnabled) {
                    Intent share = null;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildShareText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, displayedTrackIndex));
                            }
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // text.
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Download, then play: it builds a PLAY command for this track and playlist, with a
            // second PendingIntent that reloads the playlist file, and hands it to the cache
            // service with the download. Live streams and items that cannot be downloaded are
            // skipped.
            case 11:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntent matching ignores extras, so two PLAY intents for
                        // different tracks with one request code would resolve to the same
                        // PendingIntent and keep the first track's extras.
                        int playRequestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = selectedItem.title;
                        Intent playIntentStub = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntentStub.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playIntentStub.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntentStub.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntentStub.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114202_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntentStub.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio114202_PlaylistManager.createLoadIntent(this,
                            "Audio114202_playlist.json");
                        // From API 31 on, a PendingIntent must say whether it is mutable; these are not.
                        playIntentStub.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE keeps the receiving service from changing the wrapped
                        // intent.
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, playIntentStub, PendingIntent.FLAG_IMMUTABLE);

                        // A bound cache service takes the call directly; otherwise a DOWNLOAD
                        // intent carries the URI, the autoplay flag and the play command.
                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri,
                                    false,
                                    true,
                                    playIntent);
                            }
                            else {
                                Intent svc = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                                svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                                startService(svc);
                            }
                            analyticsEventName();
                            getString(R.string.Audio114202_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio114202");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playback: the same checks as group 11, with autoplay false on the
            // fallback intent.
            case 12:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false);
                        }
                        else {
                            Intent svc = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                            svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13:
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(position);
                analyticsEventName();
                getString(R.string.Audio114202_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114202");
                break;
            case 15:
                playTrack(position);
                analyticsEventName();
                getString(R.string.Audio114202_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114202");
                break;
            // Pause is sent only when the service holds this playlist and the row is its current
            // track; startPosition and auto-resume are reset first.
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            // Stop follows the same rule as pause.
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svc);
                    }
                }
                break;
            // Resets the saved progress to 0. For the track playing now, the service also seeks to
            // 0. For any other row, only the cache service's stored progress changes, which needs
            // the bound service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean success = false;
                    boolean isCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        success = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                            success = true;
                        }
                    }

                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent svc = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", selectedItem.uri);
                            startService(svc);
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
     * Receives status updates from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread through LocalBroadcastManager, so it may touch views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about a playlist other than this screen's are ignored.
            if (isPlayingPlaylist() == false) return;

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact name of a PlaybackState constant; a missing or unknown
                // STATE extra throws here.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);

                switch (playbackState) {
                    // A track is loading: the title comes from the service, the pause button shows
                    // and the elapsed time starts again at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // After a stop, the title is cleared unless it already reads "no track".
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisibility(false);
                        stopTimeBlink();
                        // Comparing with the no_track string keeps the idle title that
                        // updatePlayerState may have set.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh sets the seek bar range and restarts the one-second progress
                    // updater.
                    case Playing:
                        updatePlayerState();
                        setPlayPauseVisibility(true);
                        stopTimeBlink();
                        break;
                    // While paused, the elapsed time blinks.
                    case Paused:
                        setPlayPauseVisibility(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
            // Rows show playback indicators, so every state change redraws them.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is in the same units as getDuration, which updatePlayerState set as
                // the seek bar maximum.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTime(TimeFormatter.format(newPos));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text is replaced by "no track". When the service is stopped and the title
                // shows something else, the title is blanked instead, matching the Stopped case.
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Service errors appear in the title line; statusText records them, so they
                // survive recreation.
                String errString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errString != null) setTrackTitle(errString);
            }
        }
    }

    /**
     * Runs on the main thread and reacts to the results of the LOAD, EXPAND and SAVE actions
     * started in this class.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A saved playlist was read; it replaces currentPlaylist, is given to the service,
            // shown and saved again.
            if ("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service against
                // the old list; a service without any playlist also counts as current.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isCurrentPlaylist = true;
                    }
                    else if (audioService.getPlaylist().isSameAs(currentPlaylist)) {
                        isCurrentPlaylist = true;
                    }
                }

                // The modes stored in preferences override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio114202_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Keeps the service's current track selected in the new list before the rows
                    // are drawn.
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistList();
                    updateModeButtons();

                    savePlaylistToDisk();
                    // isCurrentPlaylist can be true only when audioService was non-null above, so
                    // this call is guarded.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerState();

                    // Restores the blinking time if the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the resource arrays.
                expandPlaylist();
                return;
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save, because the EXPAND request already asked
                // the manager to save. The spinner stops even if no playlist came back.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        isCurrentPlaylist = true;
                    }
                    else if (audioService.getPlaylist().isSameAs(currentPlaylist)) {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio114202_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistList();
                    updateModeButtons();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field of the same name and holds a
                // PlaylistStatus name, not a title.
                String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the extra is not a PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Save and load errors change nothing on screen; only a failed expansion
                        // stops the spinner.
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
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
     * Each is null while unregistered, which is how onStart and onStop know whether to act.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * At most one scan is tracked: startPlaylistCacheTask cancels the old one before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means no track waits for autoplay.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles the screen's playlist with the service's as soon as the service connects, then
     * applies any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The later null checks allow for a binder whose reference yields no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerState();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // A non-empty service playlist with the same identity replaces ours, so the list shows
            // the service's order and current track. An empty or missing one receives ours. A
            // non-empty playlist of another identity stays in the service untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(audioServicePlaylist)) {
                        currentPlaylist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Example: AutoPlayTrack 2 with the service stopped plays track 2. With the
                // service paused on this playlist, the paused track is kept. In both cases the
                // index is consumed.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                }
                else if (resumeAutoPlay) {
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }

            updateModeButtons();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService is kept, so later calls still reach the object the binder returned.
            serviceBound = false;
        }
    };
    /**
     * Prepares the cache store and starts the first scan once the cache service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file, then calls loadForMerge with this screen's own file,
            // before any scan reads entries.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio114202_cache.dat");
            // The playlist may have been shown before the service connected, so the scan runs now.
            startPlaylistCacheTask();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistCallback = null;
        }
    };

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                // cancel(true) interrupts the worker, and a cancelled AsyncTask calls onCancelled
                // instead of onPostExecute, so the old scan never redraws rows.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible; titleVisible holds
     * which way the next tick goes.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean titleVisible = false;
    /**
     * Reposts itself every 1000 ms while the service plays; it stops on its own once playback ends
     * or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00; ProgressBar clamps the -1 progress to its
                    // minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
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
     * doInBackground runs on a worker thread and compares each playlist item with the cache
     * service's entries and with the service's playback; onPostExecute runs on the main thread and
     * redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio114202 activity;

        @Override
        protected final void onPostExecute(Object object) {
            // Redraws only if the scan was not cancelled, reported a change and the list still
            // exists.
            Boolean bool = (Boolean) object;
            if (isCancelled() == false && bool && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            // Without a playlist or a bound cache service, nothing is scanned and the result is
            // false.
            Playlist playlist = activity.currentPlaylist;
            boolean playlistChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // Caching disabled counts the same as a missing file, so every cached flag is
                // cleared below.
                boolean allowed = CacheSettings.isCacheEnabled();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is an empty item
                    // and isCurrentItem is checked against that.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    playlistChanged = false;
                    // The loop checks isCancelled on each step, so a cancelled scan stops early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Example: an entry marked cached whose file is gone, or with
                                // caching disabled, is unmarked. A DOWNLOADED entry not yet marked
                                // is marked cached if its file exists and caching is allowed;
                                // otherwise it returns to NONE. Both count as changes.
                                if (cacheItem.cached) {
                                    if (!(allowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setInCache(url, false);
                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setInCache(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items start downloading now.
                                if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // An entry left as playing or streaming but no longer the
                                    // service's current item is set to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED. When
                            // the service neither plays nor pauses, the continue leaves the entry
                            // and the change flag untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the cached and downloaded flags are reconciled, by
                    // the same rules as above.
                    int count = activity.currentPlaylist.size();
                    playlistChanged = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached entry whose file is present and allowed needs no
                                // change, so it skips the change flag.
                                if (cacheItem.cached) {
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setInCache(url, false);
                                }
                                else {
                                    // Entries other than DOWNLOADED are left alone when they are
                                    // not cached.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setInCache(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService localCacheService = activity.cacheService;
            }
            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }
    private static boolean autoPlayEnabled = true;
    /**
     * Sets the current index first so the list highlights the track even when no service is
     * available.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) currentPlaylist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        // The adapter's item at this position must exist; an unknown position plays nothing.
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The service receives this playlist before the PLAY intent so that TRACK_INDEX
                // refers to this list.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                startService(svc);

                // Forces updatePlayerState to take the title from the service again.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same intent;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerState();
                }
            }
        }
    }

    /**
     * The file name is not tied to this class, so the modes are shared with any code that opens
     * the same name.
     */
    private static final String 
        PREFS_NAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity",
        KEY_REPEAT_MODE = "REPEAT_MODE",
        KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs;
    }
    /**
     * Applies the mode to the service, the playlist and the button, stores it, and shows the
     * message only if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null) currentPlaylist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Sets the mode on both the screen's and the service's playlist and reshuffles when shuffle is
     * turned on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from ours. When
                // it is the same object, the shuffle above already changed it, hasSameOrder holds
                // and it is not shuffled twice.
                if (currentPlaylist != null ? !audioServicePlaylist.hasSameOrder(currentPlaylist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(KEY_PLAYLIST_MODE, newMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Preferences win, with OFF as default. The fallbacks below apply only if getPrefs returns
     * null. valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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
     * Same rules as getRepeatMode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION, as for an empty list, is stored as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstIndex == RecyclerView.NO_POSITION) firstIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstIndex);

                    // Playback state and current index are stored with the scroll row in the
                    // activity's own preferences.
                    if (currentPlaylist != null) {
                        edit.putString("playerState", currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /** Updates the Shuffle button to reflect shuffle state. */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable with the full color; SEQUENTIAL resets the
            // shuffle icon with the dimmer accent.
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Updates the Repeat button to reflect repeat state. */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ALL_TRACKS and OFF use the same repeat icon and differ only in color; ONE_TRACK
            // switches to the repeat-one icon.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    {
                        int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                        repeatButton.setColorFilter(colorPrimary);
                    }
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences, so the buttons match what the menus and playlist use.
     */
    private void updateModeButtons() {
        updateShuffleButton(getPlaylistMode());
        updateRepeatButton(getRepeatMode());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry shows as an action in the toolbar, or is removed when sharing is off.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists; a spinner requested earlier
        // starts now that the item is known.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is shown.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem menuItem = null;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);

                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                MenuItem menuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        menuItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;

                    case OFF:
                    default:
                        menuItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumeItem = false;

        switch (item.getItemId()) {
            // Only shows a toast with the no_current_track text.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumeItem = true;
                break;
            }

            // Stores the scroll row, then rebuilds the playlist through the manager.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();

                analyticsEventName();
                getString(R.string.Audio114202_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio114202");
                Analytics.trackEvent("Audio", "Refresh", null);

                consumeItem = true;
                break;
            }

            // Repeat changes need a playlist; without one the item is not consumed.
            case R.id.repeat_mode_all:
                if (currentPlaylist == null) break;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumeItem = true;
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist == null) break;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumeItem = true;
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist == null) break;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumeItem = true;
                break;

            // The two shuffle items do not set consumeItem, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Example: the service plays a remote item with now-playing text "Track A", giving the
            // listening_to text for "Track A" followed by a space and the item's URI. Without a
            // track, the playlist's current item is described by buildShareText.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Used only when the playlist has a current index.
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    text = buildShareText(audioItem);
                }

                // The label fallback keeps the shared text from being empty.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, displayedTrackIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(share);
                consumeItem = true;
                break;
            }

            // Stop is sent whenever the service is known, whatever playlist it plays.
            case R.id.stop:
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                consumeItem = true;
                break;

            default:
                break;
        }

        return consumeItem || super.onOptionsItemSelected(item);
    }
    /**
     * The ternary binds after the &&, so this is true only when both exist and the service holds
     * this same playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null?currentPlaylist.isSameAs(audioService.getPlaylist()):false;
    }

    private String statusText;
    /**
     * One Toast is reused, so quick taps replace its text instead of queuing toasts.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Each setter looks up its view lazily and tolerates a layout without it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    /**
     * statusText records the title even when the view is missing, and onSaveInstanceState keeps
     * it.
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
     * Ensures the elapsed time is left visible whichever phase the blink stopped in.
     */
    private void stopTimeBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void startTimeBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Without the menu item, the request is kept in progressWhenReady, which onCreateOptionsMenu
     * checks.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Full refresh of the seek bar, times, title and buttons from the service; every receiver and
     * connection path ends up here.
     */
    private void updatePlayerState() {
        // Looked up on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this playlist; otherwise everything
            // resets to the idle state below.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the title is unknown or
                    // reads "no track", so an error or status text stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second updater only while playing; the updater stops itself
                    // otherwise.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; it seeks only for touches by the
                // user and only while the service plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }
                });
                // Play and pause swap according to the service state.
                setPlayPauseVisibility(audioService.isPlaying());
            } else {
                // The idle state also redraws the rows so no playing indicator remains.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, whichever buttons exist.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        // Shows play whenever the service is busy with another playlist.
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Hands the playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing is handed over unless both the service and the playlist exist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match currentPlaylist, its current track is
                // carried over to the new list. A list of another identity returns without any
                // hand-over.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Example: the service's index points at an item that is no longer its current
                    // one, so the new list is searched for that item, then for its URI. An item
                    // that cannot be found leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = playlist.indexOf(serviceItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so savePosition stores the real
                // state.
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, which then simply receives this
            // one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Texts for dialog 2, filled by setTrackInfo and kept across recreation through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched; non-null means dialog 3 is waiting.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    volatile String lastInvalidHtml;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted work runs on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Fills the dialog texts from the item and optional station metadata.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds the station block line by line: online or offline (status 0 means offline),
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast
                    = getString(
                            metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(
                            R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners
                    )
                    + newline
                    + getString(
                            R.string.metadata_peak_listeners,
                            metadata.peakListeners
                    )
                    + newline
                    + getString(
                            R.string.metadata_max_listeners,
                            metadata.maxListeners
                    )
                    + newline
                    + getString(
                            R.string.metadata_bitrate,
                            metadata.bitrate
                    );
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // These three stay empty here, so their rows are hidden in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a fetch's callback thread; the UI work is posted to mainHandler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Clearing the task and item first keeps the saved state from reporting a fetch still in
        // progress.
        metadataTask = null;
        pendingItem = null;

        if (mainHandler != null)
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    String requestUrl = item.uri;
                    // A URL that differs from lastInvalidHtml is logged as valid; a null URL or
                    // one equal to it is logged as invalid.
                    if (isNewInvalidHtml(requestUrl)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
    }

    /**
     * A null URL returns false.
     */
    private boolean isNewInvalidHtml(String url) {
        return url != null && !url.equals(lastInvalidHtml);
    }

    /**
     * The cache service turns a file name into a full path; without the service, or with an empty
     * name, the file counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Indeterminate, because the metadata fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the next showDialog(3)
                // builds and prepares it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Runs before each showing of a managed dialog, so the content always reflects the current
     * fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section appears only when its text is non-empty; otherwise heading, divider and
        // text are hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHead != null) artistHead.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHead = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHead != null) albumHead.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHead = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHead != null) yearHead.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can apply.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3) {
            // Picks a fetcher by item type; each one reports back so that showTrackInfo can
            // replace this dialog with dialog 2.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch station metadata, unless the URL equals lastInvalidHtml, in
                // which case the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewInvalidHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoLoader.ResultListener listener = new Audio114202TrackDownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                MetadataCallback listener = new Audio114202TrackInfoCallback(this, item);
                // Assets are read through a file descriptor opened in the app's assets.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String path = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Example: folder "audio" and uri "t1.mp3" give "audio/t1.mp3"; a null or
                        // empty folder leaves the uri as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio114202TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item is fetched by its URI.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                metadataTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no item to describe, a failure task is posted and logged.
            if (mainHandler != null) {
                mainHandler.post(new Audio114202TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code 50 comes from the write-settings screen started by
     * checkWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The grant is checked again; if present, the pending action goes on to the storage
            // check, otherwise it is dropped.
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    checkRingtonePermission(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and a phone for the ringtone type; each failure shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the type, and
                    // reports back through the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here are known; any other value throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /** Builds "title (artist, album, year)" plus the link for remote tracks. */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "T", artist "A", year "Y", no album gives "T (A, Y)"; title alone
                // stays "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items add a space and their URI after the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI stands in, if there is one.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when text is empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
                // Taps are told apart by view id.
                int id = v.getId();
                // Play resumes from the playlist's current index, or 0 without a playlist, after
                // handing the playlist to the service.
                if (id == R.id.play) {
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        Intent svc = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                        svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        svc.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        startService(svc);

                        analyticsEventName();
                        getString(R.string.Audio114202_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio114202");
                    }
                } else if (id == R.id.pause) {
                    // Pause and stop are sent only to a known service.
                    if (audioService != null) {
                        Intent svc = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(svc);
                        }
                    } else if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent svc = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(svc);
                        }
                    }
                    else if (id == R.id.prev) {
                        // While the service plays this playlist it moves the track; otherwise only
                        // the screen's own current index moves back.
                        if (isPlayingPlaylist()) {
                            Intent svc = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(svc);
                            return;
                        }

                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (id == R.id.next) {
                        // Same rule as previous; a manual advance moves the local index.
                        if (isPlayingPlaylist()) {
                            Intent svc = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(svc);
                            return;
                        }

                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else if (id == R.id.indicator_shuffle) {
                        // Toggles between sequential and shuffle and shows a toast with the new
                        // state.
                        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                        }
                        else {
                            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                        }
                    } else if (id == R.id.indicator_repeat) {
                        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                        // step.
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
                            default:
                                break;
                        }
                    }
    }
}
