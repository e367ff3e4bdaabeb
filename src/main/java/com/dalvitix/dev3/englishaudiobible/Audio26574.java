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
 * The activity implements the click, track-row and context-menu callbacks itself, so
 * updatePlaylistView passes this for each listener role when it builds the PlaylistAdapter.
 */
public class Audio26574 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    /**
     * Path given to the playlists built both in onCreate and in expandPlaylist, so the two
     * builders describe the playlist under the same name.
     */
    private static final String PLAYLIST_MANAGER_NAME = "Audio26574/playlist_254216_214224_26574";

    /**
     * Keys for the track-info dialog state written in onSaveInstanceState and read back in
     * onCreate; a key renamed in one place and not the other silently loses that value after
     * rotation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Keys for the refresh-spinner, refresh-menu, expandability and title state, saved and
     * restored in the same pair of methods as the keys above.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Intent actions and extras read by AudioService; the strings have to equal the ones the
     * service compares against, or the extras arrive unread.
     */
    private static final String ACTION_START = "com.dalvitix.dev3.englishaudiobible.audio.action.START";
    private static final String ACTION_PLAY = "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY";
    private static final String EXTRA_PLAYER_TYPE = "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.dalvitix.dev3.englishaudiobible.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.dalvitix.dev3.englishaudiobible.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.dalvitix.dev3.englishaudiobible.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT";

    /**
     * Local broadcast actions from the player service; onStart registers all five with
     * AudioServiceReceiver and onStop unregisters it.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev3.englishaudiobible.broadcast.ERROR";

    /**
     * Result broadcasts and request extras of SetRingtoneService; setRingtone fills the three
     * extras and SetRingtoneReceiver is registered for the two results.
     */
    private static final String RINGTONE_SET = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Broadcasts and actions of the playlist manager service; onStart's filter for
     * PlaylistManagerReceiver lists the five broadcasts, and loadPlaylist, savePlaylist and
     * expandPlaylist send the three actions.
     */
    private static final String PLAYLIST_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_EXPAND = "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalvitix.dev3.englishaudiobible.Audio26574.PlaylistManager.action.SAVE";

    /**
     * Extras for manager requests: expandPlaylist passes the four resource array ids so the
     * service can read the tracks itself, and every request names PLAYLIST_FILENAME as the file to
     * use.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_FILENAME = "Audio26574_playlist.json";

    /**
     * Cache service actions used only as a fallback in onContextItemSelected when
     * audioCacheService is not bound yet and the request has to go through startService.
     */
    private static final String CACHE_ACTION_DOWNLOAD = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD";
    private static final String CACHE_ACTION_DELETE = "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE";

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day; onCreate and onRestart pass it as the load
     * age limit, while onCreate passes 0 instead whenever a track-info dialog is showing or a
     * fetch is pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_LOADING_TRACK_INFO = 3;

    /**
     * Protected so subclasses can reach the list and its layout manager; savePlaylistState and
     * updatePlaylistView use the layout manager for the saved scroll position.
     */
    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached view lookups; trackTitleView and seekBar are nulled in onStop and playTrackAt so the
     * next setTrackTitle or updateServiceState finds them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Background of the music controls bar, set only when applyColors gets a parent color other
     * than -1.
     */
    private int musicControlsColor;
    /**
     * Last text shown as the track title; it survives recreation through KEY_STATUS_TEXT and is
     * compared with R.string.no_track to decide whether a new service title may replace it.
     */
    private String statusText;

    private static boolean firstLaunch = true;

    /**
     * True between cacheConnection's onServiceConnected and onStop; audioCacheService itself is
     * what the code tests before calling the cache.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The running cache reconciliation task; startPlaylistCacheTask cancels and replaces it, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Contents of the track-info dialog kept in fields so onPrepareDialog can refill the view and
     * onSaveInstanceState can store them; showingTrackInfo stays true until the dialog is
     * confirmed or cancelled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A non-null getTrackInfoItem marks a fetch in progress; it is saved as a parcelable so
     * onCreate knows a fetch was pending, and pendingTask holds the running task so it can be
     * cancelled.
     */
    AudioItem getTrackInfoItem;
    TrackInfoTask pendingTask;
    /**
     * URI compared in isNewHtml to tell whether a live-stream metadata fetch is worth trying;
     * restored from and saved to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Intent extra holding the track index to start on launch; onCreate reads it with -1 meaning
     * no auto-play.
     */
    static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

    /**
     * playlistExpandable decides whether playlists go through the manager; needRefresh keeps the
     * refresh menu entry; startProgressWhenReady defers the spinner until the menu item exists.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    /**
     * One helper shared by every instance of this activity because it is static; isHelperEnabled
     * asks it with this activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared helper, passing the literal "none" as its second argument.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from a string-array resource rather than code, so the list can change
        // without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio26574_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and restores saved state, then either starts the playlist request to the
     * manager service or builds the playlist in place; service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before onStart runs, because onStart registers every receiver with this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio26574_activity_title);

        // Inflates the controls layout into the stub; with View.NO_ID as the inflated id, the
        // inflated root keeps the id its own layout gives it instead of taking the stub's.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when still null, the same lazy pattern updatePlayButtons
        // uses, so either method can be the first to find them.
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

        // The layout must provide R.id.recycler; unlike the controls, the recycler view is used
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Remembers whether a track-info fetch was interrupted by recreation, which later forces a
        // load age limit of 0.
        boolean pendingTrackInfoTask = false;
        if (savedInstanceState != null) {
            // All saved values are read only when the activity is being recreated; on a fresh
            // start the fields keep their declared defaults.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            getTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (getTrackInfoItem != null) {
                pendingTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Puts the restored title back on screen at once, before any service state arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every create, so a recreated activity reads the same extra again from the
            // launching intent.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the expandability check decides between asking the manager and
        // building locally; when it is busy, its pending broadcast will deliver the playlist
        // instead.
        if (!Audio26574_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio26574_track_types,
                    R.array.Audio26574_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: rotating while the info dialog is open restores showingTrackInfo true,
                // so maxAgeMillis is 0 rather than 86,400,000.
                long maxAgeMillis = (showingTrackInfo || pendingTrackInfoTask) ? 0 : PLAYLIST_MAX_AGE_MILLIS;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path as the playlist handed to the manager in expandPlaylist.
                builder.path = PLAYLIST_MANAGER_NAME;
                // Tracks come straight from the four resource arrays, one item per entry, in array
                // order.
                builder = builder.addTracks(this,
                        R.array.Audio26574_track_files,
                        R.array.Audio26574_track_titles,
                        R.array.Audio26574_track_descriptions,
                        R.array.Audio26574_track_types);
                // Modes come from the shared preferences via shuffleMode and repeatMode, and the
                // id is the class name, the same id expandPlaylist gives its playlist.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = shuffleMode();
                builder.repeatMode = repeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // Installs the adapter for the locally built playlist; on the manager path this
                // happens only when the loaded or expanded broadcast arrives.
                updatePlaylistView();
            }
        } else {
            // On a fresh start these flags are recomputed; on recreation the restored values are
            // kept so the refresh menu state survives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio26574_track_types,
                        R.array.Audio26574_track_files);
                needRefresh = playlistExpandable;
            }
            // Starts the spinner, or defers it until the menu exists, when an expansion is already
            // running.
            if (Audio26574_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Picks the active and inactive tint colors and applies them to the controls; when headerColor
     * is -1 and the theme has no toolbar theme, themeColor keeps its previous value.
     */
    private void applyThemeColor(int headerColor) {
        if (headerColor == -1) {
            int toolbarLayoutResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarLayoutResId != 0) {
                Context tv = ThemeUtils.getThemedContext(this, toolbarLayoutResId);
                themeColor = ThemeUtils.getTextColor(tv);
            }
        } else {
            themeColor = headerColor;
        }
        // The inactive color starts equal to the active one and is replaced only when a toolbar
        // theme exists to derive it from.
        themeColorInactive = themeColor;
        int toolbarLayoutResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarLayoutResId != 0) {
            Context tv = ThemeUtils.getThemedContext(this, toolbarLayoutResId);
            themeColorInactive = ThemeUtils.getInactiveColor(tv, themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Called with colors from the base activity; -1 for parentColor leaves the controls background
     * unchanged, while headerColor is handed on to applyThemeColor as is.
     */
    @Override
    protected final void applyColors(int parentColor, int headerColor) {
        if (parentColor != -1) {
            musicControlsColor = parentColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColor(headerColor);
    }

    /**
     * Fallback colors used when no toolbar theme supplies one.
     */
    private int themeColor = -536870913;
    private int themeColorInactive = -536870913;
    /**
     * serviceBinding is set when a bind is requested and serviceBound when the connection arrives;
     * together they keep onStart from binding twice and tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Flags that gate the ringtone, notification, alarm and share entries of the track context
     * menu and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Index used only to label share text when no title could be built.
     */
    int currentTrackIndex = -1;
    /**
     * Remember which ringtone action and track wait for a permission or settings result; -1 in
     * both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten from the preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TrackInfoLoader trackInfoLoader;

    /**
     * One Toast is reused by showToast so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Evaluates to "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is reread on every start so a preference change takes effect on
        // return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // If we've got no service, start the service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            // Player type 0 is sent with the start action; the play intents later send the same
            // value.
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop nulls the fields, so
        // every start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);

            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the player connection may exist; with audioService still null it shows the
        // idle state, and onServiceConnected calls it again.
        updateServiceState();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to what the
     * manager last finished: a finished expansion triggers a new one, a finished save triggers a
     * reload with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }

        if (playlistExpandable) {
            PlaylistStatus status = Audio26574_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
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
     * Saves scroll and track position on every pause, so even a process kill after this point
     * keeps them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds both services and drops the receivers
     * and cached views, reversing onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save while the manager is still saving or expanding, so a second request does
        // not overlap it.
        if (playlistExpandable && !Audio26574_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any running cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a check because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling seekBar also ends the one-second progressUpdater loop, which returns early when
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running track-info fetch and stops the blink timer before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        getTrackInfoItem = null;
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog text and flags; the scroll offset is read from the live view only while the
     * dialog shows, otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, getTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Hands the manager an empty playlist carrying the path, modes and id, together with the
     * resource ids it needs to fill it; completion comes back as PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // Expand the playlist and save it using the PlaylistManager.
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio26574_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = PLAYLIST_MANAGER_NAME;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.id = getClass().getName();
        // The playlist object goes through a static setter rather than the intent; only the
        // resource ids and options travel as extras.
        Audio26574_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio26574_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio26574_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio26574_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio26574_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);

        // Stopped again by the expanded broadcast or by an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, starts cache reconciliation, restores the saved scroll position,
     * and performs a pending auto-play once both playlist and service are present.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once and afterwards only given the new playlist, so scroll and
        // row views are kept across reloads.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26574);
            recyclerView.setAdapter(adapter);
        } else {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }
        startPlaylistCacheTask();

        // getPreferences is the activity's own preference file, separate from the one
        // preferences() opens; savePlaylistState writes listIndex here.
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Scroll to last position in the list
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service; otherwise it waits for
        // onServiceConnected or the next call here.
        if (playlist == null || audioService == null) {
            return;
        }

        boolean playPlaylist = false;
        // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 starts; if
        // the service is merely paused on this same playlist nothing starts. Either way
        // autoPlayTrack drops to -1 so it runs at most once.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingPlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playPlaylist = true;
            }
            if (playPlaylist) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean playingPlaylist = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playPlaylist = true;
            }
            if (playPlaylist) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        // Play the clicked track
        playTrackAt(position);

        // Track play event
        eventName();
        getString(R.string.Audio26574_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio26574");
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and starts playback of the
     * index; when the row has no item or the service is unbound, only the cursor moves.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The service gets this playlist before the play intent, so the index in EXTRA_TRACK_INDEX
        // refers to it.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        startService(intent);

        // Nulling the view makes updateServiceState take the title from the service, since it
        // replaces the title whenever trackTitleView is null.
        trackTitleView = null;
        // The same play intent is used to bind when no connection exists yet; onServiceConnected
        // then refreshes the controls.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateServiceState();
        }
    }

    /**
     * Preference file and keys shared by setShuffleMode, setRepeatMode, shuffleMode and
     * repeatMode.
     */
    private static final String PREFERENCES_NAME = "com.dalvitix.dev3.englishaudiobible.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private SharedPreferences preferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, stores its name, and
     * shows the text only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = preferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                // commit writes synchronously, so a mode read right after, for example by
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        if (notificationText != null && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and the service's playlist, updates the
     * indicator, stores the mode name and shows the optional text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
        // Shuffle song order if preferences dictate
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when there is no activity playlist or
                // its order still differs from the activity playlist after the shuffle above.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences = preferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (notificationText != null && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF; mode is null only without a preferences object,
     * and then the playlist's or the service's mode is used. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences sharedPreferences = preferences();
        mode = sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;

        // Use the existing playlist mode or service mode if there isn't one in the shared preferences

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as repeatMode for the shuffle setting, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences sharedPreferences = preferences();
        mode = sharedPreferences != null ? Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        // Use the existing playlist mode or service mode if there isn't one in the shared preferences

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Serve both as request codes for requestPermissions and as selectors in
     * setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int RC_RINGTONE = 1;
    private static final int RC_NOTIFICATION = 2;
    private static final int RC_ALARM = 3;

    /**
     * Stores the scroll position, playback state and current track index in the activity's own
     * preferences; updatePlaylistView reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        // Save the current track and scroll position so we can restore it later.
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // When no row is fully visible, as with an empty list, NO_POSITION (-1) is stored as 0
        // instead.
        if (firstItem == RecyclerView.NO_POSITION) {
            firstItem = 0;
        }

        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    //
    // Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // The refresh item is kept in a field so the spinner can expand it; if a spinner start was
        // deferred before the menu existed, it runs now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuItem subMenuItem;
        int subMenuItemId;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                subMenuItemId = shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int currentRepeatModeId;
                Playlist.RepeatMode repeatMode = repeatMode();
                switch (repeatMode) {
                    // default sits with OFF, so any mode outside the three cases checks the off
                    // entry.
                    default:
                    case OFF:
                        currentRepeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatModeId = R.id.repeat_mode_all;
                        break;
                }
                subMenuItem = subMenu.findItem(currentRepeatModeId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; update true consumes the event, anything else falls to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean update = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                update = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position first, then asks the manager for a fresh expansion.
            case R.id.refresh:
                // Refresh the playlist.
                savePlaylistState();
                expandPlaylist();

                eventName();
                getString(R.string.Audio26574_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio26574");

                Analytics.trackEvent("Audio", "Refresh", null);

                update = true;
                break;

            // Share text prefers the service's now-playing text plus the URI of a remote item;
            // without a loaded service track it uses the playlist's current item, and as a last
            // resort a label for currentTrackIndex.
            case R.id.share:
                // Share what we're listening to
                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title; example: now playing
                    // "Track A" with a remote item at URI U gives the listening_to text for "Track
                    // A" followed by a space and U.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                update = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                update = true;
                break;

            // The shuffle entries leave update false, so after switching the mode the event still
            // goes on to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries do nothing while no playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    update = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    update = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    update = true;
                }
                break;
        }

        if (update) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both objects exist and the service's playlist is the same playlist as the one
     * shown here, as judged by isSameAs.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the per-track menu; each entry's group id selects the action and its item id carries
     * the track index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            contextMenu.setHeaderTitle(track.title);
            // Group 6 opens the track-info dialog and is offered only when the track exists.
            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally needs telephony hardware, as reported by isGsmPhone.
        if (ringtoneEnabled && isGsmPhone()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        // PlaylistAdapter adds the cache entries, told whether this row is the track the service
        // is currently on.
        PlaylistAdapter.addCacheMenuItems(contextMenu, trackIndex, track, audioCacheService, audioService, isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex));
        if (shareEnabled) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs the action chosen in the track context menu; the group id picks the action and the item
     * id is the track index set in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Entries without an id are left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one path: with system-settings write access
            // go on to the storage permission check, otherwise send the user to the settings
            // screen and resume in onActivityResult.
            case 1:  // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_RINGTONE, id);
                    } else {
                        requestWriteSettings(RC_RINGTONE, id);
                    }
                }
                break;

            case 2:  // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(RC_NOTIFICATION, id);
                    }
                }
                break;

            case 3:  // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_ALARM, id);
                    } else {
                        requestWriteSettings(RC_ALARM, id);
                    }
                }
                break;

            // Shares one track's text; an empty text falls back to the label for
            // currentTrackIndex.
            case 4:  // Share
                intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            String listeningText = buildListeningText(track);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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

            // Showing the loading dialog is what starts the fetch: onPrepareDialog for
            // DLG_LOADING_TRACK_INFO reads getTrackInfoItem and launches the task.
            case 6:  // Show Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        getTrackInfoItem = audioItem;
                        showDialog(DLG_LOADING_TRACK_INFO);
                    }
                }
                break;


            // Plays a downloadable, non-live track by downloading it with a PendingIntent that
            // starts AudioService on this track once the cache is ready.
            case 11: {// "Play" (in context menu)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two requestCodes from RequestCodes.next() are taken so the play and load
                        // PendingIntents do not match and replace each other.
                        int requestCode = RequestCodes.next();

                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = audioItem.title;

                        intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, id);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio26574_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra(EXTRA_TITLE, itemTitle);
                        }

                        // EXTRA_PLAYLIST_LOAD_INTENT
                        Intent loadIntent = Audio26574_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (pendingIntent != null) {
                            // With the cache bound the download starts directly; otherwise the
                            // same request, with autoplay true, goes through startService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio26574_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio26574");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Queues a download without auto-play; live streams and items that are not
            // downloadable are skipped.
            case 12:  // Add to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent loadIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(),
                                    AudioCacheService.class);
                            loadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            loadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(loadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13: { // Remove from cache
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 14:  // Play
                playTrackAt(id);

                // Track play event
                eventName();
                getString(R.string.Audio26574_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26574");

                break;

            case 15:  // Play
                playTrackAt(id);

                // Track play event
                eventName();
                getString(R.string.Audio26574_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio26574");

                break;

            // Pause and stop act only when the row is the service's current track on this same
            // playlist; other rows are ignored.
            case 16:  // Pause
                boolean update = false;
                if (audioService != null && playlist != null) {
                    update = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                }
                if (update) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent loadIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(loadIntent);
                }
                break;

            case 17:  // Stop
                update = false;
                if (audioService != null && playlist != null) {
                    update = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                }
                if (update) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent loadIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(loadIntent);
                }
                break;

            // Resets a track's saved progress to 0; for the service's current track playback also
            // seeks to 0. Rows are redrawn only when something was reset.
            case 18:  // Delete
                update = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String audioUri = playlist.getUri(id);
                            audioCacheService.setProgress(audioUri, 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            String audioUri = playlist.getUri(id);
                            // Update the cache and reset download progress
                            audioCacheService.setProgress(audioUri, 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
                break;

            // Deletes only the cached file for the track, directly or through the delete action
            // when the cache service is not bound.
            case 19: // Delete only from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent loadIntent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(),
                                    AudioCacheService.class);
                            loadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(loadIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the event as consumed.
        return true;
    }

    /**
     * Sets the chosen sound once storage write permission is held; otherwise asks for it, with an
     * explanation dialog first when the system says one should be shown.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored first so the dialog listener and onRequestPermissionsResult know which action and
        // track to resume.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as the request code, so the
                                        // result comes back to the matching case in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio26574.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other button clears the pending action so a later
                                        // result cannot act on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Permission is already held: the request code maps to the RingtoneManager type; unknown
        // codes do nothing.
        switch (requestCode) {
            default:
                break;

            case RC_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case RC_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case RC_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending action is cleared after a direct run, but not on the request paths above,
        // which need it for the result.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        // Create the dialog and show it
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resumes the pending ringtone action if the first permission was granted; an empty
     * grantResults, as from an interrupted request, does nothing. Pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RC_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RC_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending action and asks the user to open the system's write-settings screen for
     * this package.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Must equal the case 50 in onActivityResult, which rechecks access and
                        // resumes the pending action.
                        final int REQ_CODE = 50;
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQ_CODE);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 the write-settings right is granted at install, so the check passes; from API
     * 23 the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Clears the fetch markers, then fills the dialog fields on the handler's thread and shows the
     * info dialog; with no usable metadata only the item's title and description are shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        pendingTask = null;
        getTrackInfoItem = null;

        // handler is created during construction of the activity, so the posted work runs on that
        // thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The loading dialog is removed, not just dismissed, so its next showing
                    // creates it anew.
                    removeDialog(DLG_LOADING_TRACK_INFO);

                    String delim = System.getProperty("line.separator");
                    StringBuilder sb;
                    // Example: song title "S" and item title "T" give a title of T, two line
                    // separators, then S; an empty song title leaves just T. Status reads online
                    // when status is non-zero.
                    if (metadata != null && (metadata != ShoutcastMetadata.empty())) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + delim + delim + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        sb = new StringBuilder();
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(delim);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(delim);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(delim);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(delim);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // These three are always emptied, so their sections stay hidden in
                    // onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    // The analytics label depends on whether the item's URI differs from
                    // lastBadHtml.
                    if (isNewHtml(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Returns false for a null value or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Creates the managed dialogs; the info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the info dialog clear the flag, so a later
                                // save no longer records it as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DLG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the running task and drops the item, so no
                // late result reopens the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            getTrackInfoItem = null;
                            removeDialog(DLG_LOADING_TRACK_INFO);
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

    /**
     * Fills the info dialog from the stored fields each time it is shown, or, for the loading
     * dialog, starts the metadata fetch for getTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DLG_TRACK_INFO) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each optional section has a heading, a divider and a text; all three are hidden when
            // the value is null or empty and shown otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the content height is
                    // known; scrolling earlier could be clamped.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
            }
        } else if (id == DLG_LOADING_TRACK_INFO) {
            // Without an item the failure task is posted and nothing is fetched.
            final AudioItem item = getTrackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio26574TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // A live stream whose URI already failed gets an info dialog with empty metadata
            // immediately, without a new fetch.
            if (item.type.isLiveStream()) {
                // Live streams: fetch the stream metadata unless this URL already failed
                if (isNewHtml(item.uri)) {
                    getTrackInfoItem = item;
                    TrackInfoLoader.ResultListener listener = new Audio26574TrackDownloadListener(this, item);
                    MetadataFetchTask task = new MetadataFetchTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, ShoutcastMetadata.empty());
                }
                return;
            }

            // Local assets are read from the APK, anything else is fetched remotely; both tasks
            // report to the same callback.
            getTrackInfoItem = item;
            MetadataCallback listener = new Audio26574TrackInfoCallback(this, item);
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                pendingTask = task;
                try {
                    String uri = item.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                    // folder leaves "a.mp3".
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                } catch (IOException e) {
                    e.printStackTrace();
                    pendingTask = null;
                    getTrackInfoItem = null;
                    if (handler != null) {
                        handler.post(new Audio26574TrackInfoErrorTask(this, item));
                    }
                }
                return;
            }
            RemoteInfoTask task = new RemoteInfoTask(listener);
            pendingTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    /**
     * Return from the write-settings screen: if access was granted and an action is pending it
     * resumes, else the pending action is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Returns true when no TelephonyManager exists or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isGsmPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in turn external storage, playlist, a valid item, not a live stream and telephony for
     * ringtones, with a toast for the first failure; only then does it start SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only these three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                break;
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds share text from the title, artist, album and, for remote items, the URI, then wraps
     * it in R.string.listening_to; a missing title falls back to the URI or to an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningText = (audioItem != null) ? audioItem.title : null;
        if ((listeningText == null) || (listeningText.length() == 0)) {
            String uri = (audioItem != null) ? audioItem.uri : null;
            listeningText = (uri != null && uri.length() > 0) ? uri : "";
        } else {
            String externalTitle = audioItem.title;
            String externalArtist = audioItem.artist;
            String externalAlbum = audioItem.album;

            boolean hasExternalTitle = (externalTitle != null) && (externalTitle.length() > 0);
            boolean hasExternalArtist = (externalArtist != null) && (externalArtist.length() > 0);
            boolean hasExternalAlbum = (externalAlbum != null) && (externalAlbum.length() > 0);

            // The title is also the first part inside the brackets; example: title "T", artist
            // "A", no album and a remote URI U give "T (T, A) U" before wrapping.
            if (hasExternalTitle || hasExternalArtist || hasExternalAlbum) {
                listeningText += " (";
                if (hasExternalTitle) {
                    listeningText += externalTitle;
                    if (hasExternalArtist) {
                        listeningText += ", " + externalArtist;
                    }
                    if (hasExternalAlbum) {
                        listeningText += ", " + externalAlbum;
                    }
                } else if (hasExternalArtist) {
                    listeningText += externalArtist;
                    if (hasExternalAlbum) {
                        listeningText += ", " + externalAlbum;
                    }
                } else if (hasExternalAlbum) {
                    listeningText += externalAlbum;
                }
                listeningText += ")";
            }

            if (audioItem.isRemote()) {
                if (listeningText.length() > 0) {
                    listeningText += " ";
                }
                listeningText += audioItem.uri;
            }
        }
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    //
    // Player control
    //

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, and aligns playlists: the
        // service's instance is adopted when it is the same playlist, and the service is given
        // ours when it has none or an empty one.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference from serviceRef can be null, which is why later steps check
            // audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateServiceState();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    // A service already paused on this playlist makes the time label blink at
                    // once.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means both share one index and state
                        // from here on.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Same auto-play rule as updatePlaylistView, whichever of the two first has both
                // playlist and service; autoPlayTrack then drops to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are updated here because the modes may fall back to the service's values.
            updateShuffleIndicator(shuffleMode());
            updateRepeatIndicator(repeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache is pointed at the shared data file, entries from this screen's file
     * are merged in, and reconciliation runs, since startPlaylistCacheTask does nothing while
     * unbound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio26574_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Handle broadcast messages from the service
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
    private boolean blinkVisible = false;

    /**
     * Expands the refresh menu item as a spinner; before the menu exists it only sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag so a menu built later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service; when unbound or on
     * another playlist it shows the idle state with no_track.
     */
    private void updateServiceState() {
        // The seek bar is looked up on every call because onStop nulls the field; without it
        // nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the shown one only after the view was reset or while it
            // shows no_track, so an error text set earlier is kept.
            if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getCurrentPosition();
            // -1 marks an unknown position or duration; both then show 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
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
            // Starts the one-second polling loop while playback runs.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while this playlist is the one playing;
                // programmatic setProgress calls pass fromUser false.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayButtons(audioService.isPlaying());
    }

    private Handler handler = new Handler();
    /**
     * Polls the position once a second and reschedules itself only while playing, so pausing or
     * losing the seek bar or service ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private int lastRotation = -1;

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given age limit; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Get the playlist from the Audio26574_PlaylistManager.
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio26574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager the playlist through its static setter and asks it to write
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        // Save the playlist using the PlaylistManager.
        Intent intent = new Intent(ACTION_SAVE, null, this, Audio26574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio26574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and this playlist is the
     * service's.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean visible = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on only changes the tint; off and any other mode reset the icon and use the inactive
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the active tint; ALL_TRACKS uses the plain icon with
     * the active tint; OFF and any other mode use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(themeColorInactive, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives until it can be
     * shown or saved.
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
     * Restores visibility after blinking so the label is never left hidden; skipped if the label
     * was never found.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False for a null or empty key or an unbound cache; otherwise true only when the file at the
     * service's path for the key exists.
     */
    private boolean cacheFileExists(String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getPath(key)).exists();
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the field playlist to newPlaylist first, so the matches check below
        // compares the service playlist with the new one.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(playlist)) {
                // A service playing some other playlist is left untouched.
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service index is trusted only if its item is the service's current item;
                // otherwise the current item is searched in the new playlist, first by item and
                // then by URI, and an index of -1 leaves the cursor as it was.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes the service's playback state before being handed over.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Handles the control bar: play, pause and stop send service actions; previous and next go to
     * the service when it plays this playlist, otherwise they only move the local cursor; shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Starts at the playlist's current index, or 0 when there is no playlist.
            intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            startService(intent);

            // Track play event
            eventName();
            getString(R.string.Audio26574_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio26574");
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
        } else {
            if (id == R.id.prev) {
                // previous track
                boolean update = false;
                // Only the local cursor moves when the service plays something else, and the rows
                // are redrawn to show it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    update = true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                // next track
                boolean update = false;

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    update = true;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (update) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = shuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = repeatMode();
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
    }

    /**
     * Track to auto-play, -1 for none; consumed by whichever of updatePlaylistView and
     * onServiceConnected first has both playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for the two ringtone result broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean ringtoneSet = RINGTONE_SET.equals(action);
            if (!ringtoneSet) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the shown one, a
     * missing saved file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {
                // Computed before the field changes, since it compares the service playlist with
                // the old playlist.
                boolean updatePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap, so the stored preferences win over whatever
                // modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();

                Playlist newPlaylist = Audio26574_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    updateShuffleIndicator(shuffleMode());
                    updateRepeatIndicator(repeatMode());

                    // A loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateServiceState();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {

                // No usable saved playlist, so a fresh one is built from the resource arrays.
                expandPlaylist();

            } else if (PLAYLIST_EXPANDED.equals(action)) {

                boolean updatePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();

                Playlist newPlaylist = Audio26574_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    updateShuffleIndicator(shuffleMode());
                    updateRepeatIndicator(repeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (PLAYLIST_SAVED.equals(action)) {

            } else if (PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra(EXTRA_STATUS);
                if (statusName == null) {
                    return;
                }

                // The status name must be a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException; only ERROR_EXPANDING changes the UI.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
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

    /**
     * Updates the controls from player broadcasts, ignoring all of them unless the service plays
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String playerStateText = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The broadcast must carry EXTRA_STATE; a null name makes valueOf throw
                // NullPointerException.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateText);

                switch (playerState) {
                    case Playing:
                        updateServiceState();

                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and starts the blinking time; Stopped resets
                    // position and time and blanks the title unless it already shows no_track.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button and the service's title, with the
                    // position reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the per-track indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates are dropped while the seek bar is not found, as after onStop.
                if (seekBar != null) {
                    int time = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // An empty title becomes no_track; while stopped, any other title is blanked
                // unless no_track is already shown.
                String trackTitle = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {

            } else if (BROADCAST_ERROR.equals(action)) {
                // Error texts replace the track title until the next title update.
                String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                // The old task stops at its next isCancelled check, and because it is cancelled it
                // gets onCancelled instead of onPostExecute, so its result is dropped.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Walks the playlist in the background, correcting each cache entry against the files on disk
     * and, when the player is bound, against its current track, then redraws the rows if anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected final void onPostExecute(Boolean updated) {
            // Rows are redrawn only when at least one entry changed.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updated = false;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // The current item is taken from the service only when it plays this playlist;
                    // isCurrent is used only together with playingPlaylist.
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // AudioItem.empty() is used when another playlist plays. isCurrent is read only
                    // together with playingPlaylist.
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // Example: an entry marked cached whose file is missing becomes
                            // uncached; a DOWNLOADED entry becomes cached if its file exists, else
                            // its state falls back to NONE.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && cacheFileExists(uri))) {
                                    audioCacheService.setInCache(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && cacheFileExists(uri)) {
                                    audioCacheService.setInCache(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries are downloaded only when auto-download is allowed,
                            // and only for downloadable tracks that are not live streams.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isCurrent)) {
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track takes STREAMING or PLAYING from the player, PAUSED
                        // when paused, and keeps its state when the player is neither.
                        if (playingPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a player only the file checks run: cached entries with missing files
                    // are unmarked, DOWNLOADED ones are marked cached or reset to NONE.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (storageAvailable && cacheFileExists(uri)) {
                                    continue;
                                }
                                audioCacheService.setInCache(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cacheFileExists(uri)) {
                                    audioCacheService.setInCache(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
