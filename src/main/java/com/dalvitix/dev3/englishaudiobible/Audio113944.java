/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a started-and-bound AudioCacheService tracks downloads and cached files. The playlist is
 * either built directly from the Audio113944 resource arrays or requested from
 * Audio113944_PlaylistManager, which answers through local broadcasts that swap in the new
 * playlist, hand it to the service and redraw the list. onStart binds both services and registers
 * the broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters the
 * receivers. Transport buttons, options items and per-row context items turn into intents or
 * direct calls on the services. Shuffle and repeat modes persist in shared preferences. Track-info
 * dialogs and the ringtone permission chain keep their progress in fields, so the state survives
 * asynchronous callbacks and activity recreation.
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
 * The activity is its own click listener for the transport buttons, and PlaylistAdapter receives
 * it as both the row-click and row-menu listener. Every callback therefore runs against the same
 * playlist and service fields declared below.
 */
public class Audio113944
extends AndromoActivity
implements
    View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener,
    ContextMenuHelper.ContextMenuListener,
    ContextMenuHelper.ContextItemCallback
{
    /**
     * Shared by every instance of this activity because it is static; isHelperEnabled asks it
     * whether the helper applies to this screen.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    private int layoutBackgroundColor;
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * The trackInfo* fields hold the text of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation, so a rotated dialog shows the same content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu's info item sets it, onPrepareDialog
     * reads it to start the fetch, and a finished, failed or cancelled fetch clears it to null. It
     * is also saved as a Parcelable, so a fetch pending at rotation is started again.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewTrackInfo treats a uri equal to this value as not new. For a live stream, that makes
     * onPrepareDialog skip the metadata fetch and show empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onRestart reloads or re-expands and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of updatePlaylistList or the service connection first has both a
     * playlist and a service plays track 0. onCreate starts it at false.
     */
    private boolean pendingPlaylistPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu honours it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;
    private TrackInfoLoader trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 in this class; the share paths pass it to TrackLabels.getLabel as the last fallback
     * text.
     */
    int selectedIndex = -1;
    private static boolean initialized = true;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission. The same
     * number is used as the permission request code, and -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position paired with pendingPermissionRequest. Every finish or cancel path resets
     * both to -1 together.
     */
    private int pendingItemIndex = -1;

    /**
     * Replaced in every onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick series of mode changes replaces the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;

    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * With these initial values, the ringtone, notification and alarm items are never added to the
     * row context menu. Their cases in onContextItemSelected also check the flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled adds the share item to each row menu; shareMenuVisible keeps the share action
     * in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Created with the activity, so runnables posted by showTrackInfo and onPrepareDialog run on
     * the thread that built the activity.
     */
    private final Handler handler = new Handler();

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio113944_activity_title);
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
    protected final void setContentLayout() {
        // audio_main must contain the recycler view, because onCreate dereferences recyclerView
        // without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained here, before onStart registers the three receivers with it and onStop
        // unregisters them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113944_activity_title);
        // The controls live in a ViewStub. With NO_ID as the inflated id, the inflated root keeps
        // the id from its own layout. The button lookups that follow only find views after this
        // inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons toggles them
        // often. The other buttons only need their listener attached once.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so redraws triggered by
        // notifyDataSetChanged do not force a relayout of the parent.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // dataRestored becomes true when the track-info dialog was showing or a track-info fetch
        // was in flight. In either case the playlist below is loaded with maxAgeMillis left at 0
        // instead of one day.
        boolean dataRestored;
        if (savedInstanceState != null) {
            dataRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dataRestored;
            // The key must match the one written in onSaveInstanceState exactly, or the value
            // comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                dataRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title line at once, so the bar does not flash the default text before
            // the service connects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            dataRestored = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. Otherwise the index is played once by updatePlaylistList or
            // onServiceConnected, whichever has both a playlist and a service first, and then
            // reset to -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistPlay = false;

        // When the manager is idle, the playlist is either requested from it or built right here.
        // When the manager is busy, for example after a recreation during a load, its broadcast
        // delivers the result after onStart registers the receiver.
        if (!Audio113944_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio113944_track_types,
                                                       R.array.Audio113944_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
            }
            // Example: on a fresh launch with an expandable playlist, maxAgeMillis is 86400000.
            // After a rotation with the info dialog open, it stays 0.
            long maxAgeMillis = 0;
            if (!showingTrackInfo && !dataRestored) {
                if (playlistExpandable) {
                    // one day
                    maxAgeMillis = 86400000L;
                }
            }
            if (playlistExpandable) {
                // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
                // expandPlaylist.
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays.
                // The path and id match the ones expandPlaylist uses, so both routes produce
                // playlists with the same id.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio113944/playlist_254216_214224_113944";
                Playlist.PlaylistExpander expander = pe.addTracks(this,
                                                                      R.array.Audio113944_track_files,
                                                                      R.array.Audio113944_track_titles,
                                                                      R.array.Audio113944_track_descriptions,
                                                                      R.array.Audio113944_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                updatePlaylistList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation, the restored flag
            // from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio113944_track_types,
                                                           R.array.Audio113944_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio113944_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet at this point, so this call only sets
                // startProgressWhenReady for onCreateOptionsMenu.
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A textColor of -1 means the colour comes from the toolbar theme. If that theme attribute is
     * missing, activeColor keeps its previous value. inactiveColor is derived from activeColor
     * when the theme exists. Shuffle and repeat start with the inactive tint, and
     * updateShuffleIcon and updateRepeatIcon later switch them to the active tint per mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            final int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        final int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), activeColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) {
            txtView.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls background untouched; the text colour, -1
        // included, always goes on to applyThemeColors.
        if (backgroundColor != -1) {
            this.layoutBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.layoutBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    private static String getAnalyticsEvent() {
        // Lowercases the literal and appends "_event", giving "audio_event".
        return "Audio" .toLowerCase() + "_event";
    }

    private int displayRotation = -1;
    private int autoPlayTrackIndex = -1;

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding blocks a second bindService while a connection is still pending;
        // onServiceConnected sets serviceBound. The extra requests player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each start registers exactly one receiver of each kind.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If the service has not connected yet, this shows the idle state: disabled seek bar,
        // no-track text and blinking time. onServiceConnected calls it again with real data.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. EXPANDED re-runs the expansion, SAVED
        // reloads with a one-day limit, and any other status leaves the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio113944_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Persists the list scroll row and the playback index each time the screen leaves the
        // foreground.
        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it to true during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so two writes to
        // the playlist file are never started at once.
        if (playlistExpandable && !Audio113944_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running scan checks isCancelled between items, so it stops at the next row instead
        // of finishing the whole list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is unbound only if a bind was made or is pending. The cache connection
        // is always unbound because onStart always binds it, and the started cache service keeps
        // running after this.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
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
        // Dropping these references makes the next start find the views again. A null
        // trackTitleView also tells refreshPlaybackUi to rewrite the status text.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any deferred progress request, so a restart does
        // not show a stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running must not show a dialog after destruction, so it is cancelled and
        // its item dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        // Stops the time blink so its runnable no longer touches views of a destroyed activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is only put when non-null; getParcelable in onCreate then returns null, which
        // marks no fetch in progress.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog shows.
        // onPrepareDialog later posts a scroll back to it.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart for the two SetRingtoneService result actions; both branches take no
     * action.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager and
     * applies them to this screen.
     */
    public class PlaylistManagerReceiver 
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameQueue is computed before the playlist field is replaced. It is true when the
                // service is bound and has no playlist or holds one equal to the old playlist, and
                // then the service is switched to the new playlist below.
                boolean sameQueue = audioService != null;
                if (sameQueue) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    sameQueue = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                // The user's saved modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newLst = Audio113944_PlaylistManager.getCurrentPlaylist();
                if (newLst != null) {
                    playlist = newLst;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters here. The service gets the playlist with its current track
                    // kept, the list and icons are redrawn, and the file is saved again, which
                    // also sets the manager's current playlist to this object.
                    syncServicePlaylist(playlist);
                    updatePlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    // When the service is paused on this playlist, the blink started by
                    // refreshPlaybackUi is stopped again.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was found, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving, because the expand request already
                // asked the manager to save afterwards. The progress spinner is hidden even if no
                // playlist came back.
                boolean sameQueue = audioService != null;
                if (sameQueue) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    sameQueue = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newLst = Audio113944_PlaylistManager.getCurrentPlaylist();
                if (newLst != null) {
                    playlist = newLst;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updatePlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes the screen, by hiding
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field before calling, so the field
        // and newPlaylist refer to the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before any comparison between the two playlists.
                Playlist.prepare();
                // If the service's queue matches, index mapping is skipped. If it differs and is
                // not the same playlist either, the method returns and the service keeps its own
                // queue.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept unless it is -1 or no longer points at
                    // the item being played. In that case the playing item is looked up in the new
                    // list, by identity first and then by uri. Example: the service is at 5 but
                    // plays uri U, which sits at 7 in the new list, so index becomes 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live state so the list rows show the service's play, pause or stop
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist. The service adopts the new list and
            // starts it from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

        /**
         * The manager's current playlist is seeded with an empty playlist carrying the path, modes
         * and id. The EXPAND request then passes the four resource ids and the file name, with
         * save-after-expanding set. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the
         * spinner is shown meanwhile.
         */
        private void expandPlaylist() {
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.action.EXPAND", null,
                                       getApplicationContext(), Audio113944_PlaylistManager.class);
            Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
            pe.path = "Audio113944/playlist_254216_214224_113944";
            pe.loadMode = Playlist.LoadMode.AUTOMATIC;
            pe.shuffleMode = getShuffleMode();
            pe.repeatMode = getRepeatMode();
            pe.id = this.getClass().getName();
            Audio113944_PlaylistManager.setCurrentPlaylist(pe.build());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", 
                            R.array.Audio113944_track_files);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", 
                            R.array.Audio113944_track_titles);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio113944_track_descriptions);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio113944_track_types);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                            "Audio113944_playlist.json");
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            true);
            startService(intent);
            showRefreshProgress();
        }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * rescans the cache and restores the scroll row saved by savePlaybackState (default 0), and
     * finally handles any pending autoplay.
     */
    private void updatePlaylistList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                          this,
                                                          this,
                                                          playlist,
                                                          R.layout.audio_list_row_audio113944);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startPlaylistCacheTask();

        // getPreferences is this activity's private file, which holds listIndex, playerState and
        // currentTrack. The shuffle and repeat modes live in getPrefs instead.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrackIndex is reset to -1 even when the service is busy, so an autoplay
            // request is used at most once. Example: index 3 with the service paused on another
            // playlist plays track 3. With the service playing anything, nothing starts.
            if (autoPlayTrackIndex >= 0) {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                // The requested track is started only if the service is stopped, or if it is paused
                // on a different queue. A service paused on this very queue is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (pendingPlaylistPlay) {
                boolean sameQueue = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
                    playTrack(0);
                }
            } else {
                // Without a pending request, the method returns before pendingPlaylistPlay is
                // touched.
                return;
            }
            pendingPlaylistPlay = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION from a recycled row, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audio113944_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113944");
    }

    /**
     * The playlist's current index moves even if the adapter has no item there. A play intent is
     * sent only when a service reference exists. The intent reuses the service instance's own play
     * action and class, passes the index, and disables auto-resume so playback starts fresh at
     * position 0.
     */
    private void playTrack(int selection) {
        if (playlist != null)
            playlist.setCurrentIndex(selection);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(selection) : null;
        if (item == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",  selection);

            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;

            // If the binding was lost, the play intent is reused to bind again, and
            // onServiceConnected refreshes the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences, separate from getPreferences. They hold the REPEAT_MODE and
        // PLAYLIST_MODE entries read by the getters below.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service, the local playlist, the icon and the preferences. commit
     * writes synchronously, so a getRepeatMode call right after sees it. Menu callers pass null
     * text and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * SHUFFLE reorders the local playlist at once. The service's playlist gets the mode too, and
     * is shuffled separately only when there is no local playlist or hasSameOrder reports a
     * different order. SEQUENTIAL only changes the mode fields here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist rpos = null;
        if (audioService != null) {
            rpos = audioService.getPlaylist();
        }
        if (rpos != null) {
            rpos.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !rpos.hasSameOrder(playlist) : true)) {
                rpos.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The stored name defaults to OFF. valueOf throws if the stored text is not a RepeatMode name,
     * and it never returns null, so the playlist, service and OFF fallbacks apply only when
     * getPrefs yields no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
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

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the same exception for an
     * unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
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

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. Example: row 12 is half
     * shown and row 13 fully, so 13 is stored. Playback state and current track are written only
     * when a playlist exists, and nothing is written without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index == RecyclerView.NO_POSITION ? 0 : index;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned as an action with its icon when shareMenuVisible is true, and
     * removed otherwise. The refresh item is kept and remembered only when needRefreshAction is
     * true, and a spinner deferred by showRefreshProgress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the saved modes.
     * Example: ALL_TRACKS checks repeat_mode_all, ONE_TRACK checks repeat_mode_single, and OFF or
     * any other value checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                shuffleItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatItem = submenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled starts true. The shuffle cases clear it, so the superclass also sees them. The
     * repeat cases clear it only when there is no playlist. Stop and the other handled items
     * return true without calling super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
            {
                // The scroll row is saved before the expansion replaces the playlist, so
                // updatePlaylistList can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio113944_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113944");
                Analytics.trackEvent("Audio", "Refresh", null);
            }
            break;
            case R.id.share:
            {
                String text = "";
                // Share text comes from the service first: "listening to" plus its now-playing
                // title, unless that title is the no-track string, plus the uri for a remote item.
                // Example: title "T" with remote uri U gives the formatted title, a space, then U.
                // Without a playing track, the playlist's current item is used instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && 
                        !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                // When both sources yield nothing, the label for selectedIndex fills the text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, this.selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (cacheService != null) {
            if (cacheSyncTask != null) {
                // The old scan is cancelled and replaced, so onStop only ever needs to cancel the
                // newest one.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound and plays this screen's playlist. Receivers and
        // controls use it to ignore other queues.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each menu item's id is the row position, and its group encodes the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm and 4 share. PlaylistAdapter adds the cache items, whose
     * groups 11 to 19 are handled in onContextItemSelected. The last argument tells it whether
     * this row is the track the service is on.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone can only be offered on a device with telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        PlaylistAdapter.addCacheMenuItems(menu, position, item, cacheService, audioService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position));

        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // The position comes from the item id. An id of -1 is not one of this screen's row items
        // and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only stores the item and opens the status dialog; onPrepareDialog starts the
        // actual fetch. It returns true even without a playlist.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackItem = audioItem;
                    showDialog(DLG_TRACK_INFO_STATUS);
                }
            }
            return true;
        }
        // Groups 1 to 3 need the system-settings permission first. Without it, the user is sent to
        // the settings screen, and onActivityResult with code 50 resumes at the storage check.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getShareText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Download-then-play for downloadable, non-live items. The play intent names the
            // track, player type, playlist id, manager action prefix and title. The cache layer
            // receives it as an immutable PendingIntent to fire when the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && 
                        !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio113944_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }

                        // A second PendingIntent wraps the manager's load intent for the same
                        // playlist file and rides inside the play intent.
                        String filename = "Audio113944_playlist" + ".json";
                        Intent loadIntent = Audio113944_PlaylistManager.createLoadIntent(this, filename);
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the two do not resolve to the same PendingIntent.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                                                                   RequestCodes.next(),
                                                                                   loadIntent,
                                                                                   PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                                loadPendingIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                                                                   requestCode,
                                                                                   playIntent,
                                                                                   PendingIntent.FLAG_IMMUTABLE);
                        if (pendingPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes to it as a DOWNLOAD intent with the autoplay extras.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio113944_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113944");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, with autoplay off; same bound-or-intent fallback as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && 
                        !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row through playTrack and log the same event.
            case 14:
            {
                playTrack(position);
                getAnalyticsEvent();
                getString(R.string.Audio113944_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113944");
            }
            break;

            case 15:
            {
                playTrack(position);
                getAnalyticsEvent();
                getString(R.string.Audio113944_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113944");
            }
            break;

            // Pause and stop (groups 16 and 17) act only when the row is the current track of the
            // queue the service is playing. Both clear the start position and auto-resume first.
            case 16:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Restarts from 0. If the service is playing this list it also seeks there; either way
            // the cache service's kept position is set to 0. The rows are redrawn only if
            // one of these calls was made.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group returns true even when its guard skipped the action, so the superclass
        // never sees these items.
        return true;
    }

    /**
     * The pending type and position are stored first because a permission answer arrives later in
     * onRequestPermissionsResult. The type doubles as the request code, which maps codes 1 to 3
     * back to ringtone, notification and alarm. With the permission already granted, the sound is
     * set at once and the pending values are cleared.
     */
    private void requestStoragePermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a dialog explains first. OK requests the permission, while
            // cancel or dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogButtonClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field read at click time as the request code,
                                // which is the type stored above.
                                ActivityCompat.requestPermissions(Audio113944 .this,
                                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     dialogButtonClickListener,
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             pendingPermissionRequest = -1;
                                             pendingItemIndex = -1;
                                         }
                                     });
            } else {
                ActivityCompat.requestPermissions(this,
                                                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      type);
            }
            return;
        }
        switch (type) {
            case 1:
                setItemAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAs(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back or outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Only the first grant result is checked. Example: code 2 granted calls setItemAs with the
     * pending position and TYPE_NOTIFICATION. Pending values are cleared for every code, including
     * ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50. The pending
     * values stay set until onActivityResult decides, and cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionRequest = type;
        pendingItemIndex = position;

        DialogInterface.OnClickListener dialogButtonClickListener =
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             dialogButtonClickListener,
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                     public void onCancel(DialogInterface dialog) {
                                         pendingPermissionRequest = -1;
                                         pendingItemIndex = -1;
                                     }
                             });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions are treated as able to
        // write settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the task and item at once, then posts the UI work to the handler. The posted code
     * removes the status dialog, fills the dialog fields and shows DLG_TRACK_INFO, whose
     * onPrepareDialog reads them. Artist, album and year are emptied, so those sections stay
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_TRACK_INFO_STATUS);
                    // Null or empty metadata shows the plain title with an empty stream section,
                    // which hides it. Otherwise the song title follows two line separators.
                    if (metadata == null || metadata == ShoutcastMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section: online or offline from a non-zero status, then the
                        // current/unique, peak and maximum listener counts and the bitrate, one
                        // per line.
                        trackInfoShoutcast =
                            (metadata.status != 0 ?
                                 getString(R.string.metadata_status_online) :
                                 getString(R.string.metadata_status_offline)) +
                            nl +
                            getString(R.string.metadata_current_listeners,
                                      metadata.currentListeners,
                                      metadata.uniqueListeners) +
                            nl +
                            getString(R.string.metadata_peak_listeners,
                                      metadata.peakListeners) +
                            nl +
                            getString(R.string.metadata_max_listeners,
                                      metadata.maxListeners) +
                            nl +
                            getString(R.string.metadata_bitrate,
                                      metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    // The analytics label depends on whether the uri differs from lastBadHtml.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio" , "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio" , "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfo(String cacheUrl) {
        // Returns false for a null uri or one equal to lastBadHtml. Example: with lastBadHtml
        // null, any non-null uri counts as new.
        return cacheUrl != null && !cacheUrl.equals(lastBadHtml);
    }

    /**
     * Ids for showDialog and removeDialog. removeDialog discards the instance, so the next
     * showDialog calls onCreateDialog again.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_TRACK_INFO_STATUS = 3;
    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
     * and OK or cancel clears showingTrackInfo. Cancelling the indeterminate status dialog cancels
     * a running fetch and removes the dialog, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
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
            case DLG_TRACK_INFO_STATUS:
            {
                ProgressDialog spd = new ProgressDialog(this);
                dialog = spd;
                spd.setMessage(getString(R.string.getting_track_info));
                spd.setIndeterminate(true);
                spd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DLG_TRACK_INFO_STATUS);
                        }
                    }
                });
            }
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

        if (id == DLG_TRACK_INFO) {
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only for non-empty text; otherwise all three are GONE. An empty title falls
            // back to the no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        txtView.setText(getString(R.string.track_has_no_title));
                    } else {
                        txtView.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                        if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (txtView != null) {
                        txtView.setText(trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before layout would have no content height to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (txtView != null) {
                        txtView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_TRACK_INFO_STATUS) {
            // Because onPrepareDialog runs on each show, every display of the status dialog starts
            // a fetch. A live stream fetches stream metadata unless its uri matches lastBadHtml,
            // in which case empty metadata is shown at once. Other items read tags from the
            // packaged asset or from the remote uri. The task goes into trackInfoTask so the
            // cancel path can stop it.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        gettingTrackItem = item;
                        TrackInfoLoader.ResultListener listener = new Audio113944TrackDownloadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    MetadataCallback listener = new Audio113944TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3". A null or empty folder uses the uri alone.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_TRACK_INFO_STATUS);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = getString(R.string.track_info_not_available);
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                 // With no item, which can happen after recreation, the info dialog opens with the
                 // no-track-info text.
                 if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_TRACK_INFO_STATUS);
                            trackInfoTitle = getString(R.string.media_no_track_info);
                            trackInfoShoutcast = "";
                            showingTrackInfo = true;
                            showDialog(DLG_TRACK_INFO);
                        }
                    });
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes back from the write-settings screen. Granted with a pending request, it
        // continues to the storage step; otherwise the pending values are cleared. The superclass
        // always sees the result too.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as having telephony when no TelephonyManager is returned or the phone type is
        // anything but NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires mounted external storage, a playlist and a valid row. Live streams and ringtones on
     * devices without telephony are refused with a toast. The item, folder and sound type then go
     * to SetRingtoneService, which reports back through the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setItemAs(int position, int type) {
        String ringtoneTypeName;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        ringtoneTypeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }
                    Intent setRintoneIntent = new Intent(this, SetRingtoneService.class);
                    setRintoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    setRintoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRintoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(setRintoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            ringtoneTypeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to a label; any other value throws
     * IllegalArgumentException. The callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeName;
    }

    /**
     * A title with album, artist or year gets them in parentheses, joined by commas in that order.
     * Example: title T, album A, year Y and no artist give "T (A, Y)". A remote item appends its
     * uri. Without a title the uri alone is used, and a null item yields empty text. The result is
     * always wrapped in the listening-to string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        String title = item != null ? item.title : "";
        if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                String metadata = "";
                metadata += title;
                metadata += " (";
                if (hasAlbum) {
                    metadata += album;
                    if (hasArtist) {
                        metadata += ", " + artist;
                    }
                    if (hasYear) {
                        metadata += ", " + year;
                    }
                } else if (hasArtist) {
                    metadata += artist;
                    if (hasYear) {
                        metadata += ", " + year;
                    }
                } else if (hasYear) {
                    metadata += year;
                }
                metadata += ")";
                title = metadata;
            }
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
            text = title;
        } else {
            String url = item != null ? item.uri : "";
            if (url != null && url.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        int vid = v.getId();
        // Play hands this playlist to the service and starts at its current index, or 0 without a
        // playlist.
        if (vid == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getString(R.string.Audio113944_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113944");
            }
        } else if (vid == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (vid == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (vid == R.id.prev) {
            // Previous and next go through the service only when it plays this playlist. Otherwise
            // they just move the local current index and redraw the rows, and with no playlist
            // they show an error toast.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vid == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, with a toast naming the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vid == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting
            // each step.
            switch (mode) {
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

    /**
     * Expands the refresh action when the menu item exists; otherwise it sets
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
                startProgressWhenReady = false;
            } else {
                startProgressWhenReady = true;
            }
        }

    private void hideRefreshProgress() {
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            startProgressWhenReady = false;
        }

    /**
     * The seek bar is looked up again on every call, and nothing changes if the layout has none.
     * For this screen's queue it enables seeking and sets the range, times and title. A position
     * or duration of -1 shows "0:00". While playing, the progress loop starts one second later.
     * Any other queue gets the idle state and redrawn rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
            if (isCurrentPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view is not cached, no status is
                    // stored, or the status shows the no-track text. Other stored status text,
                    // such as an error message, stays.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else { 
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
            }
            // isCurrentPlaylist is checked first, so isPlaying is never called on a null service.
            updatePlayButtons(isCurrentPlaylist && audioService.isPlaying());
            if (!isCurrentPlaylist) {
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * maxAge travels as an extra; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.action.LOAD", null, this, Audio113944_PlaylistManager.class);
        String filename = "Audio113944_playlist" + ".json";
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to write is handed over through the
     * manager's current-playlist slot before the request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113944.PlaylistManager.action.SAVE", null, this, Audio113944_PlaylistManager.class);
        String filename = "Audio113944_playlist" + ".json";
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", filename);
        Audio113944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The caller's flag counts only while the service plays this playlist. Exactly one of play
        // and pause is visible afterwards.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable with the inactive tint. SHUFFLE keeps the
     * current drawable and switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imgView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            // OFF is tinted inactive. ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS
            // to the plain repeat drawable, both ending with the active tint.
            switch (repeatMode) {
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int defaultColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imgView.setColorFilter(defaultColor);
                    imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped. Otherwise the single Toast gets new text and is
        // shown again.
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

    private void setTotalTimeText(String text) {
        // The time views are cached on first use and never cleared by onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String text) {
        // The text is stored even when the view is missing, so onSaveInstanceState and the
        // no-track comparisons elsewhere see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startTimeBlink() {
        // Needs the current-time view already cached, which setCurrentTimeText does. The view is
        // made visible before the timer starts toggling it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    private boolean blinkVisible = false;

    /**
     * Each tick shows or hides the current-time view according to blinkVisible and then flips it,
     * so the label alternates on every tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Reschedules itself every 1000 ms while the service is playing. It stops when playback stops
     * or the seek bar reference is gone, which onStop causes by nulling it. A position of -1 is
     * passed to the seek bar, which clamps it to its range, and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's ServiceBinder, and the service comes from its serviceRef.
            // The screen is refreshed first, then the blink stops if the service is paused on this
            // playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this playlist. A service playing the same playlist has its
                // instance adopted, so the activity, adapter and service share one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Same autoplay rule as updatePlaylistList. A pending play of the whole playlist
                // starts track 0 without checking the service state.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingPlaylistPlay = false;
                } else if (pendingPlaylistPlay) {
                    playTrack(0);
                    pendingPlaylistPlay = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the bound flag is cleared; playTrack rebinds when it finds the flag false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The shared cache index is selected, this screen's own cache file is merged into it,
            // and the row scan that needed the service starts now.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadForMerge("Audio113944_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            // The loader reference is dropped along with the connection.
            trackInfoLoader = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this playlist, so another queue
            // never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String sval = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name. Preparing already shows the
                // pause button and resets the time, Paused stops the blink, and Stopped resets the
                // bar and clears a real title to an empty string. Every state redraws the rows
                // afterwards.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sval);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTimeBlink();
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. A new title arriving while the service
                // is stopped blanks the line, unless it currently shows no-track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setStatusText(nowPlaying);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // A broadcast without a message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs on a background thread, reading the activity's playlist and services through the
     * activity field, which must be set before execute. It reconciles each row's cache entry with
     * the files on disk and with the service's playback, and returns whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio113944 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean itemChanged = false;
            Playlist currentPlaylist = activity.playlist;
            AudioCacheService service = activity.cacheService;
            if (currentPlaylist != null && service != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another queue, the empty item stands in for the current track, so no row
                    // counts as the playing one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int j = 0; j < size; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        // A row marked cached whose file is gone, or with caching disabled, loses
                        // the mark. A DOWNLOADED row not yet marked becomes cached if its file
                        // exists and resets to NONE otherwise. Either case sets itemChanged.
                        if (service.hasEntry(url)) {
                            CacheItem cacheItem = service.getItem(url);
                            if (cacheItem.cached) {
                                boolean cached = cacheEnabled && isCachedFile(activity, url);
                                if (!cached) {
                                    service.setInCache(url, false);
                                    itemChanged = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheEnabled && isCachedFile(activity, url);
                                    if (cached) {
                                        service.setInCache(url, true);
                                    } else {
                                        service.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED downloadable non-live rows start
                            // downloading. Otherwise a row left in PLAYING or STREAMING that is
                            // not the service's current track drops to STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                    !item.type.isLiveStream()) {
                                    service.download(item.uri, false);
                                }
                            } else {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        service.setState(url, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED, even
                        // without an existing entry. A stopped service leaves its state as it was.
                        if (samePlaylist && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    service.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                itemChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                service.setState(url, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cache-versus-disk reconciliation runs.
                    int size = activity.playlist.size();
                    for (int j = 0; j < size; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (service.hasEntry(url)) {
                            CacheItem cacheItem = service.getItem(url);
                            if (cacheItem.cached) {
                                boolean cached = cacheEnabled && isCachedFile(activity, url);
                                if (!cached) {
                                    service.setInCache(url, false);
                                    itemChanged = true;
                                }
                            } else {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheEnabled && isCachedFile(activity, url);
                                    if (cached) {
                                        service.setInCache(url, true);
                                    } else {
                                        service.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.cacheService;
                }
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled in
            // the meantime.
            boolean update = ((Boolean) result).booleanValue();
            if (!isCancelled() && update &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Maps the uri to the cache service's file path and checks that the file exists. It is false
     * without a cache service or for a null or empty uri.
     */
    static boolean isCachedFile(Audio113944 activity, String localPath) {
        return
            activity.cacheService != null && 
            localPath != null && 
            localPath.length() > 0 &&
            new File(activity.cacheService.getPath(localPath)).exists();
    }
}
