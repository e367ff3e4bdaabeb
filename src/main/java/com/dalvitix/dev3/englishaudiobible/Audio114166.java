/*
 * Shows one audio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks are downloaded. A fixed playlist is built at
 * once from resource arrays. An expandable one is loaded, expanded and saved by
 * Audio114166_PlaylistManager, whose results arrive as local broadcasts and replace mPlaylist. The
 * service connection and refreshTrackList each go on only when both the playlist and the service
 * are present, so playlist handover and auto-play happen at whichever of the two arrives last.
 * Service broadcasts update the seek bar, time labels, title and play/pause buttons, but only
 * while the service is playing this screen's playlist. Bindings and receivers are set up in
 * onStart and torn down in onStop.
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

public class Audio114166 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback {
    /**
     * Used as the label of the analytics play and refresh events sent from this screen.
     */
    private static final String TAG = "Audio114166";

    /**
     * Ids for the managed dialogs opened with showDialog(int). TrackInfoDialog shows the fetched
     * details, and GetTrackInfoDialog is the progress dialog whose preparation starts the fetch.
     */
    private static final int TrackInfoDialog = 2;
    private static final int GetTrackInfoDialog = 3;

    /**
     * Each value has three roles: context menu group id, runtime permission request code, and the
     * value kept in mPendingPermissionGroup. requestStoragePermission and
     * onRequestPermissionsResult map it back to the matching RingtoneManager type.
     */
    private static final int Permission_SetRingtone = 1;
    private static final int Permission_SetNotification = 2;
    private static final int Permission_SetAlarm = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to carry on
     * with a ringtone request.
     */
    private static final int Request_WriteSettings = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on them and reads the playlist
     * position from the item id, so they must stay distinct from each other and from the
     * permission groups 1 to 3.
     */
    private static final int ShareGroupId = 4;
    private static final int TrackInfoGroupId = 6;
    private static final int AutoCacheGroupId = 11;
    private static final int ManualCacheGroupId = 12;
    private static final int CancelCacheGroupId = 13;
    private static final int ResumeGroupId = 14;
    private static final int PlayGroupId = 15;
    private static final int PauseGroupId = 16;
    private static final int StopGroupId = 17;
    private static final int RestartGroupId = 18;
    private static final int DestroyCacheGroupId = 19;

    private static boolean sInitialized = true;

    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled asks it.
     */
    private static AndromoActivity.ActivityHelper sPermissionHelper = new AndromoActivity.ActivityHelper();

    private int mControlsBackgroundColor;
    /**
     * Last text written to the title view by sSetTrackTitle. It is saved as StatusText, and
     * several paths compare it with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String mStatusMessage;
    /**
     * Set when the audio service connection delivers its binder and nulled in onDestroy; the
     * playback code checks it for null before each use.
     */
    private AudioService mAudioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    private boolean mCacheServiceBound;
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * At most one cache scan runs at a time: startPlaylistCacheTask cancels the previous task, and
     * onStop cancels the current one.
     */
    private CacheStatusTask mCacheStatusTask;
    /**
     * View inflated for the track info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Text and scroll offset of the track info dialog. setTrackInfo writes them, the instance
     * state bundle keeps them across recreation, and onPrepareDialog applies them.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose details are being fetched. It is set from the context menu and cleared by
     * showTrackInfo, by a cancel or by an asset error. It is saved so that a recreated activity
     * reopens the progress dialog.
     */
    AudioItem mGettingTrackInfoItem;
    TrackInfoTask mTrackInfoTask;
    /**
     * Read by isNewTrackInfo; a live stream whose URL equals this value skips the metadata fetch.
     */
    volatile String mLastInvalidInfoUrl;
    /**
     * True when the resource arrays describe a playlist the manager must expand, rather than one
     * built in place. It gates loading, saving, the refresh action and the onRestart checks.
     */
    private boolean mPlaylistExpandable;
    private boolean mAutoPlayPending;
    private boolean mRetainingInstance;
    protected RecyclerView mTrackList;
    protected LinearLayoutManager mTrackLayoutManager;
    /**
     * Null until the options menu is created, and null again if the refresh item is removed; while
     * it is null the spinner helpers only record the request in mStartSpinnerWhenReady.
     */
    private MenuItem mRefreshMenuItem;
    private boolean mStartSpinnerWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean mSaveNeedRefreshAction;
    boolean mShowingTrackInfo;
    /**
     * Playlist shown here. It is null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it, and the service connection may swap it for the
     * service's equal copy.
     */
    private Playlist mPlaylist;
    private TrackInfoLoader mTrackInfoLoader;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Passed to TrackLabels.getLabel when share text comes out empty.
     */
    int mCurrentItemIndex = -1;
    /**
     * A value of -1 means no request is pending. Otherwise these hold the permission group and the
     * playlist position waiting on a permission or settings result.
     */
    private int mPendingPermissionGroup = -1;
    private int mPendingPermissionId = -1;
    private PlayerType mPlayerType = PlayerType.STREAM;
    private Toast mToast = null;
    private int mText = -536870913;
    private int mHighlight = -536870913;
    /**
     * mServiceBinding is set when bindService is called and, together with mServiceBound, keeps
     * onStart from binding twice; onStop clears both after unbinding.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;
    /**
     * Context menu features; the three set-as flags also gate the matching branches of
     * onContextItemSelected.
     */
    private boolean mSetAsRingtoneEnabled = false;
    private boolean mSetAsNotificationEnabled = false;
    private boolean mSetAsAlarmEnabled = false;
    private boolean mShareTrackEnabled = true;
    private boolean mShareEnabled = true;
    /**
     * Visibility the blink applies on its next tick; it is flipped after each tick.
     */
    private boolean mTimeBlinkVisible = false;
    /**
     * Made without a Looper argument, so it posts to the thread that built the activity, which is
     * where showTrackInfo and the error tasks run.
     */
    private final Handler mHandler = new Handler();
    private int mDisplayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, by whichever of the service connection or refreshTrackList first sees both a playlist
     * and a service.
     */
    private int mAutoPlayTrack = -1;

    /**
     * On connect, adopts the service's playlist when it is the same list, or gives the service
     * ours when it has none, then runs any pending auto-play and refreshes the controls.
     */
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to ServiceBinder works only for a binder returned by a service in this
            // process, which exposes its instance through serviceRef.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;
            // Refreshes the controls right away, against whatever playlist the service holds
            // before any handover below.
            sRefreshPlaybackUi();

            // A paused session of this playlist is shown by blinking the current time.
            if (mAudioService != null && isPlayingOurPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (mPlaylist != null && mAudioService != null) {
                Playlist serviceList = mAudioService.getPlaylist();
                // An empty or missing service playlist means the service has nothing loaded, so it
                // gets ours. A different non-empty playlist is left alone, so another screen's
                // session keeps playing.
                if (serviceList != null && serviceList.size() != 0) {
                    if (mPlaylist.isSameAs(serviceList)) {
                        // take over the service's copy, which carries its metadata
                        mPlaylist = serviceList;
                        // Zeroes startPosition and turns auto-resume off, as playTrack does before
                        // a play request.
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoResume(false);
                }

                // Auto-play runs only if the service is stopped, or paused on another playlist, so
                // a session of this list that is already going is not restarted. The request is
                // used up either way.
                if (mAutoPlayTrack >= 0) {
                    if (mAudioService.isStopped() ||
                            (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()))) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                } else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }

            // Shuffle and repeat icons are drawn from the persisted modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mAudioService keeps its last value until onDestroy.
            mServiceBound = false;
        }
    };

    private ServiceConnection mAudioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheServiceBound = true;
            // Selects the shared cache file and merges the entries saved for this playlist before
            // the scan, because the scan reads them through mCacheService.
            mCacheService.selectCache("audio_cache.dat");
            mCacheService.loadForMerge("Audio114166_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mCacheServiceBound = false;
            mTrackInfoLoader = null;
        }
    };

    /**
     * Runnable run by BlinkTimer on each tick. It alternates the current time view between visible
     * and invisible; starting from mTimeBlinkVisible false, the first tick hides it.
     */
    private BlinkTimer mTimeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (mCurrentTimeView != null) {
                if (mTimeBlinkVisible) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }

                mTimeBlinkVisible = !mTimeBlinkVisible;
            }
        }
    });

    /**
     * Pulls the position from the service once a second. It reposts itself only while the service
     * is playing, so a pause or stop ends the loop, and sRefreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int currentTime = mAudioService.getCurrentPosition();
                    // A position of -1 means none is known; the label then falls back to 0:00.
                    if (currentTime != -1) {
                        mSeekBar.setProgress(currentTime);
                        sSetCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        mSeekBar.setProgress(currentTime);
                        sSetCurrentTime("0:00");
                    }

                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // The helper decides per activity whether it is enabled, with "none" as the argument.
        return sPermissionHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        final String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
        return activityClasses;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114166_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Controls are inflated and their listeners attached before saved state is restored, because
     * restoring StatusText writes into the title view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio114166_activity_title);

        // The controls sit in a ViewStub. NO_ID lets the inflated root keep the id from its own
        // layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because sSetPlayButtonVisible toggles them often; the
        // other buttons only need the click listener.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Used without a null check, so the content layout must contain the recycler.
        mTrackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip a layout pass.
        mTrackList.setHasFixedSize(true);
        mTrackLayoutManager = new LinearLayoutManager(this);
        mTrackList.setLayoutManager(mTrackLayoutManager);

        boolean showingDialog;
        // showingDialog is true when the info dialog was open or a fetch was in progress; it picks
        // the load age further down.
        if (savedInstanceState != null) {
            showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingDialog;
            mLastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfoItem != null) {
                showingDialog = true;
            }

            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            mStatusMessage = savedInstanceState.getString("StatusText");
            if (mStatusMessage != null) {
                sSetTrackTitle(mStatusMessage);
            }
            mStartSpinnerWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mSaveNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingDialog = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // An AutoPlayTrack of -1 or absent means no track is started automatically.
            mAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        mAutoPlayPending = false;

        // While the manager is still loading or expanding from an earlier start, nothing new is
        // started; its coming broadcast delivers the playlist.
        if (!Audio114166_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track types and files arrays whether the playlist needs expanding
            // by the manager.
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio114166_track_types, R.array.Audio114166_track_files);
            if (mPlaylistExpandable) {
                // Expandable playlists keep the refresh item in the options menu.
                mSaveNeedRefreshAction = true;

                // One day is 24 × 60 × 60 × 1000 = 86400000 ms. Zero is sent instead while a track
                // info dialog or fetch is being restored.
                long ageMS = !mShowingTrackInfo && !showingDialog ? 86400000L : 0L;
                loadPlaylist(ageMS);
            }
            else {
                // A fixed playlist is built here from the files, titles, descriptions and types
                // arrays and shown at once, with no broadcast involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio114166/playlist_254216_214224_114166";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio114166_track_files, R.array.Audio114166_track_titles, R.array.Audio114166_track_descriptions, R.array.Audio114166_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Shuffle and repeat come from the persisted settings, not from the arrays.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                mPlaylist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // value stands.
            if (savedInstanceState == null) {
                // normal startup
                mSaveNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio114166_track_types, R.array.Audio114166_track_files);
            }

            // An expansion still running shows the refresh spinner, or defers it until the menu
            // exists.
            if (Audio114166_PlaylistManager.isExpanding(this)) {
                sStartRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        // Passing -1 asks applyControlColors to take the text color from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Uses two colors: mText for buttons and labels, and mHighlight for the shuffle and repeat
     * indicators while their mode is off. updateShuffleIcon and updateRepeatIcon switch an
     * indicator to mText when its mode is on.
     */
    private void applyControlColors(int textColor) {
        // With -1 the color comes from the toolbar theme; a theme attribute of 0 leaves mText at
        // its previous value.
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                mText = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            mText = textColor;
        }
        // mHighlight defaults to mText and is dimmed by getInactiveColor only when a toolbar theme
        // exists.
        mHighlight = mText;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            mHighlight = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), mText);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mText, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mText, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mText);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mText);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(mText, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(mText, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(mHighlight, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(mHighlight, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mText);
        }
    }

    @Override
    protected final void applyColors(int selectedColor, int textColor) {
        // A selectedColor of -1 leaves the controls background as it is.
        if (selectedColor != -1) {
            mControlsBackgroundColor = selectedColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mControlsBackgroundColor);
            }
        }

        applyControlColors(textColor);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read from preferences on every start.
        mPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped while a binding is already in place or pending, so repeated starts never bind
        // twice.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent bindIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with each play request in this class.
            bindIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, mAudioCacheServiceConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field, so the next start registers it again.
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        // Refreshes the controls even before the service connects; with no service they show the
        // idle state.
        sRefreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists check the manager's status when the screen returns from
        // stopped.
        if (mPlaylistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio114166_PlaylistManager.getStatus(this);
            // EXPANDED re-runs the expansion and returns; SAVED reloads the saved file with the
            // one-day age.
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

        // Records the first fully visible row so refreshTrackList can scroll back to it.
        saveLastPosition();
        mRetainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written out on every stop, except while the manager is already
        // saving or expanding.
        if (mPlaylistExpandable && !Audio114166_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (mCacheStatusTask != null) {
            mCacheStatusTask.cancel(true);
            mCacheStatusTask = null;
        }

        // The audio service is unbound only if a bind was made or is pending. The cache service is
        // unbound every time, since onStart binds it every time.
        if (mServiceBound || mServiceBinding) {
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }
        unbindService(mAudioCacheServiceConnection);
        mCacheServiceBound = false;

        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Cached views are cleared so they are looked up again. A null mTrackTitleView also makes
        // sRefreshPlaybackUi rewrite the title.
        mTrackTitleView = null;
        mSeekBar = null;

        // Also clears mStartSpinnerWhenReady, so a spinner request does not outlive the stop.
        sStopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback does not reach a destroyed activity.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }

        mGettingTrackInfoItem = null;
        mAudioService = null;

        if (mTimeBlinker != null) {
            // Stops the time blink so no further ticks are scheduled.
            mTimeBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is in progress; onCreate treats its presence as a dialog to
        // restore.
        if (mGettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", mLastInvalidInfoUrl);

        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; otherwise onCreate
        // reads the default of 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartSpinnerWhenReady);
        outState.putBoolean("NeedRefreshAction", mSaveNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusMessage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist. The manager
     * receives a playlist with no tracks, built here, through setCurrentPlaylist, and the array
     * resource ids through extras. It saves the result after expanding and broadcasts
     * PLAYLIST_EXPANDED or an error, and both stop the spinner.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114166_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio114166/playlist_254216_214224_114166";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The static handover must happen before startService, since the intent carries only
        // resource ids and the file name.
        Audio114166_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114166_track_files);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114166_track_titles);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114166_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114166_track_types);
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114166_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        sStartRefreshSpinner();
    }

    /**
     * Gives the adapter the current playlist, starts a cache scan, scrolls back to the saved row
     * and then runs any pending auto-play. It returns at once if the recycler is missing.
     */
    private void refreshTrackList() {
        if (mTrackList == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (mTrackList.getAdapter() == null) {
            mTrackList.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio114166));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        startPlaylistCacheTask();
        // getPreferences is this activity's own preference file, separate from getPrefs; listIndex
        // is written by saveLastPosition.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (mTrackLayoutManager != null) {
                mTrackLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Same auto-play rule as in the service connection; it runs here as well for the case
        // where the playlist arrives after the service has bound.
        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean playingThisPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !playingThisPlaylist) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                if (!mAutoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            mAutoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getString(R.string.Audio114166_activity_title);
        Analytics.trackEvent("Audio", "Play", TAG);
    }

    /**
     * Moves the playlist's current index to position, hands the playlist to the service and sends
     * a play intent with TRACK_INDEX. If the service is not bound yet, it binds with the same
     * intent, and the connection callback refreshes the controls.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so the adapter must hold the current playlist. Without
        // an item or a service nothing is sent, although the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) mTrackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startPosition = 0;
            mAudioService.setAutoResume(false);
            Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // A null title view makes sRefreshPlaybackUi rewrite the title with the new
            // now-playing text.
            mTrackTitleView = null;

            if (!mServiceBound) {
                mServiceBinding = true;
                bindService(serviceIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            sRefreshPlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preference file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity file used for the scroll position.
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies a repeat mode to the service, the playlist, the icon and the preferences, and shows
     * message as a toast only when it is non-empty. The menu passes null, while the repeat button
     * passes text.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode sees the new value at once.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's, updates the icon and persists
     * the choice. Switching to SHUFFLE reorders the list; switching to SEQUENTIAL only changes the
     * mode field here.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = (mAudioService != null) ? mAudioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is reshuffled only when hasSameOrder says it differs from
                // mPlaylist, so a copy already in the new order is left alone.
                if (mPlaylist == null || !playlist.hasSameOrder(mPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted repeat mode, OFF by default. Enum.valueOf never returns null but throws
     * on an unknown name, so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, and, with a playlist,
     * its playback state name and current index.
     */
    private void saveLastPosition() {
        if (mTrackLayoutManager != null) {
            int listIndex = mTrackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);

                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Keeps the share item as an always-shown action when sharing is enabled, and keeps the
     * refresh item only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (mSaveNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // available.
            if (mStartSpinnerWhenReady) {
                sStartRefreshSpinner();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = (item != null) ? item.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.ShuffleMode playlistMode = getPlaylistMode();

            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            int selectedItem = (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            item = subMenu.findItem(selectedItem);
            if (item != null) {
                item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        subMenu = (item != null) ? item.getSubMenu() : null;
        if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            int selectedItem = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    selectedItem = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedItem = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            item = subMenu.findItem(selectedItem);
            if (item != null) {
                item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll row first, then runs a full expansion, which replaces the playlist
            // when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                handled = true;

                saveLastPosition();

                startPlaylistExpand();

                getEventName();
                getString(R.string.Audio114166_activity_title);
                Analytics.trackEvent("Audio", "Refresh", TAG);
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            // Builds share text from the service's now-playing text, skipping the no_track
            // placeholder, and adds the URI of a remote item. Without a service track it uses the
            // playlist's current item, and as a last resort the label for mCurrentItemIndex.
            case R.id.share:
                String nowPlayingText = "";

                if (mAudioService != null && mAudioService.hasTrack()) {
                    String metadataName = mAudioService.getNowPlayingText();
                    if (metadataName != null && metadataName.length() > 0 && !metadataName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, metadataName);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    // getNowPlayingText wraps the item text in the listening_to string itself.
                    nowPlayingText = getNowPlayingText(mPlaylist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, mCurrentItemIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(share);

                handled = true;
                break;
            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class sees the selection.
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so the base class also receives them after
            // the mode is applied.
            case R.id.shuffle_mode_on:
                applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    // Stop goes to the service as an intent with its stop action.
                    Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingOurPlaylist() {
        // True only when the service is bound, a playlist exists and isSameAs matches the
        // service's playlist; most control updates depend on this.
        boolean result = (mAudioService != null && mPlaylist != null && mPlaylist.isSameAs(mAudioService.getPlaylist()));
        return result;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every item's id is the playlist position and its group id selects the action, which is
        // how onContextItemSelected recovers both.
        if ((mPlaylist != null) && (mPlaylist.isValidIndex(position))) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TrackInfoGroupId, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as checked by hasPhoneService.
            if (mSetAsRingtoneEnabled && hasPhoneService()) {
                menu.add(Permission_SetRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (mSetAsNotificationEnabled) {
                menu.add(Permission_SetNotification, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (mSetAsAlarmEnabled) {
                menu.add(Permission_SetAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Cache actions depend on the item's cache entry and on whether this row is the one
            // the service is currently playing.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, mCacheService, mAudioService, isPlayingOurPlaylist() && mPlaylist.isCurrentIndex(position));

            if (mShareTrackEnabled) {
                menu.add(ShareGroupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        // An id of -1 carries no playlist position, so the base class handles it.
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TrackInfoGroupId:
                // Opening GetTrackInfoDialog starts the fetch from onPrepareDialog, using
                // mGettingTrackInfoItem.
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        mGettingTrackInfoItem = audioItem;
                        showDialog(GetTrackInfoDialog);
                    }
                }
                break;
            case Permission_SetRingtone:
                if (mSetAsRingtoneEnabled) {
                    // On API 23 and later, writing system settings must be allowed first;
                    // requestSettingsPermission opens that screen, and onActivityResult then moves
                    // on to the storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(Permission_SetRingtone, playlistIndex);
                    }
                    else {
                        requestSettingsPermission(Permission_SetRingtone, playlistIndex);
                    }
                }
                break;
            case Permission_SetNotification:
                if (mSetAsNotificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Permission_SetNotification, playlistIndex);
                    }
                    else {
                        requestSettingsPermission(Permission_SetNotification, playlistIndex);
                    }
                }
                break;
            case Permission_SetAlarm:
                if (mSetAsAlarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(Permission_SetAlarm, playlistIndex);
                    }
                    else {
                        requestSettingsPermission(Permission_SetAlarm, playlistIndex);
                    }
                }
                break;
            case ShareGroupId:
                if (mShareTrackEnabled) {
                    Intent share = null;

                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, TrackLabels.getLabel(this, mCurrentItemIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case AutoCacheGroupId:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(playlistIndex);
                    // Live streams and items that cannot be downloaded are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. Without FLAG_UPDATE_CURRENT, a
                        // PendingIntent equal to an existing one in request code and intent would
                        // be reused instead of created.
                        int pendingIntentId = RequestCodes.next();

                        Playlist playlist = mPlaylist;
                        String title = audioItem.title;
                        // Play intent that the cache service fires once the download finishes. It
                        // names the track index, playlist id, manager prefix, optional title, and
                        // a nested intent for loading the saved playlist file.
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114166_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio114166_PlaylistManager.createLoadIntent(this, "Audio114166_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent carries the same URI and autoplay intent.
                            if (mCacheService != null) {
                                mCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getString(R.string.Audio114166_activity_title);
                            Analytics.trackEvent("Audio", "Play", TAG);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ManualCacheGroupId:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same as above but with autoplay off, so the file is only stored.
                        if (mCacheService != null) {
                            mCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CancelCacheGroupId:
                // Cancelling needs the bound service; without it nothing happens.
                if (mPlaylist != null && mCacheService != null) {
                    AudioItem audioItem = mPlaylist.getItem(playlistIndex);
                    if (audioItem != null) {
                        mCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Resume and play both go through playTrack; any saved position is the service's
            // business.
            case ResumeGroupId:
                playTrack(playlistIndex);

                getEventName();
                getString(R.string.Audio114166_activity_title);
                Analytics.trackEvent("Audio", "Play", TAG);
                break;
            case PlayGroupId:
                playTrack(playlistIndex);

                getEventName();
                getString(R.string.Audio114166_activity_title);
                Analytics.trackEvent("Audio", "Play", TAG);
                break;
            case PauseGroupId:
                // Pause and stop act only when the service is playing this playlist and this row
                // is its current track.
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(playlistIndex)) {
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoResume(false);
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
                break;
            case StopGroupId:
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(playlistIndex)) {
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoResume(false);
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                break;
            case RestartGroupId:
                if (mAudioService != null && mPlaylist != null) {
                    boolean changed = false;
                    // For the current track the service seeks to 0 and the stored progress is
                    // zeroed. For any other track only the stored progress is zeroed, which needs
                    // the cache service.
                    if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(playlistIndex)) {
                        mAudioService.startPosition = 0;
                        mAudioService.setAutoResume(false);
                        mAudioService.seekTo(0);

                        if (mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(playlistIndex), 0);
                        }

                        changed = true;
                    } else if (mCacheService != null) {
                        mCacheService.setProgress(mPlaylist.getUri(playlistIndex), 0);

                        changed = true;
                    }

                    // Rows are redrawn because they show progress.
                    if (changed) {
                        RecyclerView.Adapter adapter = mTrackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DestroyCacheGroupId:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (mCacheService != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent when it is not bound.
                            mCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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
     * Records the pending group and position, then asks for storage permission if needed. The
     * request code is the group, so onRequestPermissionsResult can tell ringtone, notification and
     * alarm apart. If permission is already granted, it sets the sound at once and clears the
     * pending values.
     */
    private void requestStoragePermission(final int group, final int id) {
        mPendingPermissionGroup = group;
        mPendingPermissionId = id;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation is shown first, and OK
            // repeats the request with the same group as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then ask again once the user confirms
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio114166.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingPermissionGroup = -1;
                                mPendingPermissionId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingPermissionGroup = -1;
                        mPendingPermissionId = -1;
                    }
                };

                showDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Permission already held: the group picks the RingtoneManager type.
            switch (group) {
                case Permission_SetRingtone:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Permission_SetNotification:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Permission_SetAlarm:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPendingPermissionGroup = -1;
            mPendingPermissionId = -1;
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument.
     */
    private void showDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Permission_SetRingtone:
                // An empty result array means the request was interrupted, and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Permission_SetNotification:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Permission_SetAlarm:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome.
        mPendingPermissionGroup = -1;
        mPendingPermissionId = -1;
    }

    /**
     * Records the pending group and position, then offers to open the system page that lets this
     * app write settings; the result returns to onActivityResult under Request_WriteSettings.
     */
    private void requestSettingsPermission(final int group, final int id) {
        mPendingPermissionGroup = group;
        mPendingPermissionId = id;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The page is scoped to this app's package through a package URI.
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, Request_WriteSettings);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingPermissionGroup = -1;
                        mPendingPermissionId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mPendingPermissionGroup = -1;
                mPendingPermissionId = -1;
            }
        };

        showDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing settings needs no runtime grant, so this reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when track details are ready. It drops the task and item references, then posts to
     * mHandler so the dialog swap runs on the handler's thread: the progress dialog is removed,
     * the fields are filled, the scroll is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata track) {
        mTrackInfoTask = null;
        mGettingTrackInfoItem = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog, so the next
                    // showDialog(GetTrackInfoDialog) creates and prepares a fresh one.
                    removeDialog(GetTrackInfoDialog);

                    setTrackInfo(item, track);

                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(TrackInfoDialog);

                    // The analytics label records whether the URL was new by the rule in
                    // isNewTrackInfo.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfo(String infoUrl) {
        // False for a null URL or for one equal to mLastInvalidInfoUrl.
        return infoUrl != null && !infoUrl.equals(mLastInvalidInfoUrl);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, and onPrepareDialog runs before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case TrackInfoDialog:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear mShowingTrackInfo, so recreation does
                                // not reopen the dialog.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GetTrackInfoDialog:
                ProgressDialog infoDialog = new ProgressDialog(this);
                dialog = infoDialog;
                infoDialog.setMessage(getString(R.string.getting_track_info));
                infoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog, but
                // only if a task is running.
                infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackInfoItem = null;

                            removeDialog(GetTrackInfoDialog);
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
            case TrackInfoDialog:
                // Fills the info dialog only while it is meant to be showing.
                if (!mShowingTrackInfo || mTrackInfoView == null) {
                    return;
                } else {
                    TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                            titleView.setText(mTrackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, stream and description sections each show heading,
                    // divider and text when their value is non-empty, and are set to GONE
                    // otherwise.
                    View artistHeadingView = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(mTrackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = mTrackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(mTrackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = mTrackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(mTrackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(mTrackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = mTrackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(mTrackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the description has been laid
                            // out; before layout the scroll view has no height to scroll.
                            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch, so each time the dialog is shown
            // again the fetch restarts for mGettingTrackInfoItem.
            case GetTrackInfoDialog:
                final AudioItem item = mGettingTrackInfoItem;
                if (item != null) {
                    // A live stream with a new URL gets a stream metadata fetch; otherwise it gets
                    // an empty result at once, which setTrackInfo turns into just the item title.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            mGettingTrackInfoItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio114166TrackDownloadListener(this, item));
                            mTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastMetadata.empty());
                        return;
                    }

                    mGettingTrackInfoItem = item;

                    MetadataCallback listener = new Audio114166TrackInfoCallback(this, item);

                    // Assets are opened under the playlist folder. For example, folder "audio" and
                    // uri "a.mp3" give "audio/a.mp3", while a null or empty folder uses the uri as
                    // it is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        mTrackInfoTask = task;
                        try {
                            String assetFilename = item.uri;
                            String audioFolder = mPlaylist != null ? mPlaylist.folder : null;
                            String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + assetFilename : assetFilename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(new Audio114166TrackInfoErrorTask(this, item));
                            }
                            return;
                        }
                    }

                    // Any other item is fetched from its URI.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    mTrackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // With no item to fetch, the failure task is posted and logged.
                if (mHandler != null) {
                    mHandler.post(new Audio114166TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen. If writing is now allowed, the storage step follows for
        // the recorded request; if not, the request is dropped.
        if (requestCode == Request_WriteSettings) {
            if (canWriteSettings()) {
                if (mPendingPermissionGroup != -1 && mPendingPermissionId != -1) {
                    requestStoragePermission(mPendingPermissionGroup, mPendingPermissionId);
                }
            } else {
                mPendingPermissionGroup = -1;
                mPendingPermissionId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the item, live-stream status and, for ringtones, telephony, showing
     * a toast for each failure. Then it hands the item, folder and type to SetRingtoneService.
     */
    private void setAsRingtone(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        else if (mPlaylist != null) {
            // An invalid position, including -1, gives a null item and the could-not-get-item
            // toast.
            AudioItem audioItem = mPlaylist.isValidIndex(itemIndex) ? mPlaylist.getItem(itemIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(Audio114166.this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers in this class pass only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds "title (album, artist, year)" with missing parts left out, and adds the URI for
     * remote items. For example, title "T", artist "R" and year "Y" with no album give "T (R, Y)".
     * With no title only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }

                nowPlayingText = itemTitle;
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Click handler for the transport and mode buttons; a view outside these ids does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // Plays the playlist's current track, or index 0 when there is no playlist,
                    // after handing the playlist to the service.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startPosition = 0;
                    Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getString(R.string.Audio114166_activity_title);
                    Analytics.trackEvent("Audio", "Play", TAG);
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent serviceIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise they only move the local current index and redraw the rows, without
                // starting playback.
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                    startService(serviceIntent);
                } else if (mPlaylist != null) {
                    mPlaylist.previous();

                    RecyclerView.Adapter adapter = mTrackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent serviceIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                    startService(serviceIntent);
                } else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = mTrackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * mStartSpinnerWhenReady so onCreateOptionsMenu starts it later.
     */
    private void sStartRefreshSpinner() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            mStartSpinnerWhenReady = false;
            return;
        }
        mStartSpinnerWhenReady = true;
    }

    private void sStopRefreshSpinner() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mStartSpinnerWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. It does nothing if
     * the layout has no seek bar, and shows the idle state unless the service is playing this
     * playlist.
     */
    private void sRefreshPlaybackUi() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            if (mAudioService != null && isPlayingOurPlaylist()) {
                mSeekBar.setEnabled(true);

                if (mAudioService.hasTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());

                    // The title is rewritten only when the title view is not cached, no status is
                    // recorded, or the placeholder is showing, so an error message survives a
                    // refresh.
                    if (mTrackTitleView == null || mStatusMessage == null || mStatusMessage.equals(getString(R.string.no_track))) {
                        sSetTrackTitle(mAudioService.getNowPlayingText());
                    }

                    int seekPos = mAudioService.getCurrentPosition();
                    if (seekPos != -1) {
                        mSeekBar.setProgress(seekPos);
                        sSetCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        mSeekBar.setProgress(0);
                        sSetCurrentTime("0:00");
                    }

                    int total = mAudioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    if (total != -1) {
                        sSetTotalTime(TimeFormatter.format(total));
                    } else {
                        sSetTotalTime("0:00");
                    }

                    // Starts the one-second position loop; progressUpdater keeps it going while
                    // playing.
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // A listener is attached on every refresh, replacing the previous one. User drags
                // seek the service only while it still plays this playlist, but the time label
                // follows the drag either way.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            if (isPlayingOurPlaylist()) {
                                mAudioService.seekTo(progress);
                            }

                            sSetCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                sSetPlayButtonVisible(mAudioService.isPlaying());
                return;
            }

            // Idle state: the seek bar is disabled, times read 0:00, the title shows no_track, and
            // the rows are redrawn.
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);

            sSetPlayButtonVisible(false);
            sSetCurrentTime("0:00");
            sSetTotalTime("0:00");
            sSetTrackTitle(getString(R.string.no_track));
            sStartTitleBlink();

            RecyclerView.Adapter adapter = mTrackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; ageMS is sent as its maximum age, and the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageMS) {
        Intent loadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.action.LOAD", null, this, Audio114166_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114166_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMS);

        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.action.SAVE", null, this, Audio114166_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114166_playlist.json");
        // The playlist goes to the manager through the static setter, not the intent, so it must
        // be set before the service starts.
        Audio114166_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(saveIntent);
    }

    private void sSetPlayButtonVisible(boolean playing) {
        // Pause is shown only when playing applies to this playlist; play and pause are always
        // shown one at a time.
        boolean showPause = playing && isPlayingOurPlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(View.VISIBLE);
                return;
            }
            mPauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim color; SHUFFLE keeps the current drawable and
     * colors it with mText.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mHighlight, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(mText, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(mHighlight, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mHighlight, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(mText, PorterDuff.Mode.SRC_IN);
                    return;
                // The second setColorFilter replaces the first, so ALL_TRACKS ends up tinted with
                // mText, like ONE_TRACK but with the plain repeat icon.
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(mText, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(mHighlight, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queuing new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * These setters look the view up once and keep it; a missing view makes them do nothing.
     */
    private void sSetTotalTime(String text) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(text);
        }
    }

    private void sSetCurrentTime(String text) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(text);
        }
    }

    private void sSetTrackTitle(String text) {
        // Records the text in mStatusMessage before showing it, because other code reads the
        // recorded value rather than the view.
        mStatusMessage = text;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(text);
        }
    }

    // stops the blinking of the current time and leaves it visible
    private void sStartTitleBlink() {
        if (mTimeBlinker != null && mCurrentTimeView != null) {
            mTimeBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean sFileExists(String path) {
        // False when the cache service is unbound or the path is null or empty; otherwise it
        // checks the file at the path the service resolves.
        return mCacheService != null && path != null && path.length() > 0 && new File(mCacheService.getPath(path)).exists();
    }

    /**
     * With stream details, the title becomes the item title, two line separators and the song
     * title, and the stream block lists status, current and unique listeners, peak, maximum and
     * bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata track) {
        // The argument is compared by identity with ShoutcastMetadata.empty(). A null or empty result
        // keeps just the item title and clears the stream block.
        if (track != null && track != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                mTrackInfoTitle = item.title + lineSeparator + lineSeparator + track.getSongTitle();
            } else {
                mTrackInfoTitle = item.title;
            }

            // Any nonzero status reads as online.
            String status = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners));
            String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners));
            String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners));
            String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate));

            mTrackInfoShoutcast = status + lineSeparator +
                    currentListeners + lineSeparator +
                    peakListeners + lineSeparator +
                    maxListeners + lineSeparator +
                    bitRate;
        } else {
            mTrackInfoTitle = item.title;
            mTrackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so their sections are hidden when these
        // details are shown.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        sSetCurrentTime("0:00");
    }

    private void startTimeBlink() {
        if (mTimeBlinker != null) {
            mTimeBlinker.start();
        }
    }

    // hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match mPlaylist but isSameAs the new one, the
                // service's current track is located in the new list. A service list that is the
                // same as neither is left alone and not replaced.
                if (!servicePlaylist.matches(mPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list by identity, then by
                    // URI.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = playlist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // For example, if the playing item sat at index 1 and is found at index 3 in
                    // the new list, the new list's current index becomes 3; if it is not found,
                    // the index stays unchanged.
                    if (playlist.isValidIndex(serviceIndex)) {
                        playlist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                playlist.playbackState = mAudioService.getState();
            }

            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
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

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace mPlaylist,
     * and a failed load falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service's list with
                // the old playlist.
                boolean updateService = mAudioService != null && ((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().isSameAs(mPlaylist));
                // The persisted modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio114166_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);

                    refreshTrackList();
                    updateModeIcons();
                    // Writes the loaded playlist back with the current modes applied.
                    savePlaylist();

                    if (updateService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                    sRefreshPlaybackUi();
                    if (mAudioService != null && isPlayingOurPlaylist()
                            && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the arrays.
                startPlaylistExpand();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = mAudioService != null && ((mAudioService.getPlaylist() == null) || mAudioService.getPlaylist().isSameAs(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio114166_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Unlike the load path, nothing is saved here; the expansion was asked to save
                    // its own result.
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);

                    refreshTrackList();
                    updateModeIcons();

                    if (updateService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                sStopRefreshSpinner();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once saved
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio114166.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws on an unknown status name; only an expansion error stops
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            sStopRefreshSpinner();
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
     * Applies service broadcasts to the controls, ignoring all of them unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a missing or unknown name, so every STATE_CHANGED
                // broadcast must carry the state extra.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing already shows pause and the now-playing title, and resets the
                    // position to 0:00.
                    case Preparing:
                        if (mAudioService != null) {
                            sSetTrackTitle(mAudioService.getNowPlayingText());
                        }

                        sSetPlayButtonVisible(true);
                        sStartTitleBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        sSetCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless the no_track placeholder is already showing.
                    case Stopped:
                        resetSeekBar();
                        sSetPlayButtonVisible(false);
                        sStartTitleBlink();
                        if (mStatusMessage != null && !mStatusMessage.equals(getString(R.string.no_track))) {
                            sSetTrackTitle("");
                        }
                        break;
                    case Playing:
                        sRefreshPlaybackUi();
                        sSetPlayButtonVisible(true);
                        sStartTitleBlink();
                        break;
                    // Paused shows the play button and blinks the current time.
                    case Paused:
                        sSetPlayButtonVisible(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state change because they show each track's play
                // state.
                RecyclerView.Adapter adapter = mTrackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    int newPosition = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(newPosition);
                    sSetCurrentTime(TimeFormatter.format(newPosition));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // An empty text shows the placeholder. A non-empty text is blanked if the service
                // has stopped while a real title is showing, so a late update does not bring back
                // the stopped track's name.
                if (text != null && text.length() != 0) {
                    if ((mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (mStatusMessage != null && !mStatusMessage.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                sSetTrackTitle(text);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update here
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                // Service errors replace the title text.
                if (message != null) {
                    sSetTrackTitle(message);
                }
            }
        }
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (mCacheService != null) {
            if (mCacheStatusTask != null) {
                // A scan still running is cancelled, and a new task is made because an AsyncTask
                // can be executed only once.
                mCacheStatusTask.cancel(true);
            }
            mCacheStatusTask = new CacheStatusTask();
            // The activity reference must be set before execute, since doInBackground reads
            // everything through it.
            mCacheStatusTask.activity = this;
            mCacheStatusTask.execute();
        }
    }

    /**
     * Runs on a worker thread to bring the cache state of each playlist item in line with its local file and the player.
     */
    final class CacheStatusTask extends AsyncTask<Object, String, Boolean> {
        /**
         * The activity whose playlist and services the task reads; set by startPlaylistCacheTask.
         */
        Audio114166 activity;

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows are redrawn only for a scan that finished uncancelled and changed something.
            if (!isCancelled() && changed && activity.mTrackList != null) {
                RecyclerView.Adapter adapter = activity.mTrackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reads the activity's playlist and services from the worker thread and returns whether
         * any cache entry changed. The loop stops early on cancellation.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;

            if (playlist != null && activity.mCacheService != null) {
                // With caching off, no entry may stay marked as cached.
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.mAudioService != null) {
                    boolean playingOurPlaylist = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
                    // When another playlist is playing, each item is compared with
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentItem = playingOurPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.mPlaylist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.mCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(filename);
                                // An entry marked as cached loses the mark when caching is off or
                                // its file no longer exists.
                                if (cacheItem.cached) {
                                    if (!(keepCachedFiles && activity.sFileExists(cacheItem.fileName))) {
                                        activity.mCacheService.setInCache(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is marked as cached if caching is on and
                                    // the file exists; otherwise it goes back to NONE.
                                    if (keepCachedFiles && activity.sFileExists(cacheItem.fileName)) {
                                        activity.mCacheService.setInCache(filename, true);
                                    } else {
                                        activity.mCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // except live streams and items that cannot be downloaded.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.mCacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurPlaylist || !isCurrentItem)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    activity.mCacheService.setState(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and left as it is when
                            // stopped.
                            if (playingOurPlaylist && isCurrentItem) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.mCacheService.setState(filename, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    activity.mCacheService.setState(filename, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached and downloaded marks are checked,
                    // and entries already in line are skipped without counting as a change.
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.mPlaylist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;

                            if (activity.mCacheService.hasEntry(filename)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(filename);
                                // A cached entry whose file is present with caching on is left
                                // alone; otherwise it loses the mark.
                                if (cacheItem.cached) {
                                    if (keepCachedFiles && activity.sFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.mCacheService.setInCache(filename, false);
                                } else {
                                    // Only entries in DOWNLOADED need work here; other states are
                                    // skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.sFileExists(cacheItem.fileName)) {
                                        activity.mCacheService.setInCache(filename, true);
                                    } else {
                                        activity.mCacheService.setState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService service = activity.mCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {}
    }
}
