/*
 * Shows one fixed set of audio tracks as a scrolling list with a player bar, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds the playlist directly from resource arrays or asks Audio113961_PlaylistManager to load or
 * expand it, and the manager's local broadcasts later hand the result back. onStart binds both
 * services and registers the receivers, and onStop saves the playlist and undoes all of it; most
 * handlers null-check mAudioService, mCacheService and mPlaylist because they can run before
 * either connection arrives. Shuffle and repeat choices persist in a shared preferences file.
 * Track info moves through a progress dialog, a background fetch and then an info dialog.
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
 * Acts as its own click listener for the player buttons, as the track click and long-press
 * listener for PlaylistAdapter rows, and as the creator and handler of the per-track context menu.
 */
public class Audio113961 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    private static boolean sEnabled = true;

	/**
	 * One helper instance is shared by every instance of this activity; isHelperEnabled asks it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper sBaseHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isRootActivity() {
        // Reported as a non-root activity to the AndromoActivity base class.
        return false;
    }

    @Override
    protected final boolean isHelperEnabled() {
        return sBaseHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Holds the last background colour passed to applyColors; a value of -1 there leaves this
     * field and the control bar untouched.
     */
    private int mBackgroundColor;

	// Views.
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;

	// Menu items.
	private MenuItem mRefreshItem;

    // State indicators.
	private boolean mStartProgressWhenReady;
	/**
	 * With the flag declared just above, controls the refresh menu item: this one decides whether
	 * the item stays in the options menu at all, and is set when the playlist is expandable, while
	 * the flag above records a spinner request made before the menu existed.
	 */
	private boolean mNeedRefresh;

	// Dialog/track info.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, so each id
	 * needs a case in both.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True while the track info dialog is open. It is saved in the bundle so that a recreated
	 * activity reopens with fresh data, because onCreate then requests the playlist with a max age
	 * of 0.
	 */
	boolean mShowingTrackInfo;
	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog to fill the fields, and by
	 * onSaveInstanceState to capture the scroll offset.
	 */
	private View mTrackInfoView; // for orientation changes
	/**
	 * Vertical scroll offset of the info dialog; showTrackInfo resets it to 0 for a new item, and
	 * onPrepareDialog scrolls back to it after layout.
	 */
	int mTrackInfoScrollY;
	/**
	 * This field and the five after it are the text sections of the info dialog. An empty or null
	 * value hides that section, heading and divider included.
	 */
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value survives recreation through the bundle
	 * and also counts as a reason to refresh the playlist at once.
	 */
	AudioItem mPendingItem;
	/**
	 * The running info fetch, if any; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask mInfoTask;
	/**
	 * Uri of the last stream whose metadata fetch reported an error. It is written from the fetch
	 * callback, which posts its UI work to mHandler and so may run off the main thread; volatile
	 * makes the write visible to the main thread.
	 */
	volatile String mLastBadInfoHtml;

    // Audio Player Service and Playlists.
    private Playlist mPlaylist;
    private TrackInfoLoader mPlaybackController;
    /**
     * Replaced in each onStart from PodcastPreferences.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * When true, track 0 is started once the service and playlist are both ready; both the
     * connection callback and refreshPlaylistView clear it after use.
     */
    private boolean mAutoPlayFirst;
    private AudioService mAudioService;
    private AudioCacheService mCacheService;
    private boolean mCacheBound;
    /**
     * At most one cache scan is kept; a new scan cancels the old one and onStop cancels the
     * current one.
     */
    private CacheSyncTask mSyncTask;
    /**
     * Set when the activity hands out a non-configuration instance and cleared in onPause.
     */
    private boolean mConfigChanging;

    // Service receivers.
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver mAudioReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    /**
     * True when the tracks have to be expanded by the playlist manager service and persisted as a
     * JSON file, instead of being built directly from resources.
     */
    private boolean mPlaylistExpandable;

    // Player views.
    private SeekBar mSeekBar;
    /**
     * The views in this block are found lazily by their setters. onStop nulls mTrackTitleView and
     * mSeekBar so that the next use finds them again.
     */
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Last text passed to setTrackTitle. It is kept even if the title view is missing, saved in
     * the bundle, and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String mStatusText;
    /**
     * One toast is reused, so a fresh message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast mToast = null;

    // Misc.
    int mCurrentTrackIndex = -1;
    /**
     * The sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the list
     * position it applies to. Both are -1 when nothing is pending, and together they carry the
     * request across the system permission prompt or the write settings screen.
     */
    private int mPendingPermissionRequest = -1;
    private int mPendingItemId = -1;

    /**
     * Initial tint values; applyThemeColors, which runs at the end of onCreate, replaces them
     * before any icon is tinted.
     */
    private int mPrimaryColor = -536870913;
    private int mSecondaryColor = -536870913;

    /**
     * Bound means the player connection has arrived; binding means a bindService call is
     * outstanding. onStart checks both so it never binds twice, and onStop unbinds if either is
     * set.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;
    /**
     * These flags decide which entries the track context menu offers and which selections are
     * acted on.
     */
    private boolean mCanSetRingtone = false;
    private boolean mCanSetNotification = false;
    private boolean mCanSetAlarm = false;
    private boolean mCanShare = true;
    private boolean mShowShareAction = true;

    // Miscellaneous.
    private boolean mBlinkState = false;
    /**
     * Created on the main thread with the activity, so runnables posted from background fetch
     * callbacks run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    private int mLastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by whichever of the connection callback or refreshPlaylistView first sees both service
     * and playlist.
     */
    private int mAutoPlayTrack = -1;


	/**
	 * Runs when the player service connects, after onStart or playTrackAt binds it: it caches the
	 * service, syncs the playlist both ways and carries out any pending auto-play.
	 */
	private ServiceConnection mPlayerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName servName, IBinder binder) {
			// The binder carries a reference to the service instance, read through get(); the null
			// checks below cover a reference that yields nothing.
			mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			mServiceBound = true;

            // Refreshes the player bar first, so the seek bar and title match the service before
            // any playlist swapping.
            refreshPlayerUi();

            // If the service sits paused on this activity's playlist, blink the current time to
            // show the pause.
            if (mAudioService != null && isCurrentPlaylistPlaying() &&
                    mAudioService.getState() == AudioService.PlaybackState.Paused){
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }

			// The playlist may still be loading through the manager service; in that case the sync
			// and auto-play wait for PLAYLIST_LOADED or refreshPlaylistView.
			if (mPlaylist != null && mAudioService != null) {
                // Audio Service plays its own copy of the playlist.
                Playlist p = mAudioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // mAudioService has an empty playlist, so copy our playlist to the service.
                    mAudioService.setPlaylist(mPlaylist);
                    // A freshly handed-over playlist always starts from position 0 with
                    // auto-resume off.
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoResume(false);
                }
                else if (mPlaylist.isSameAs(p)) {
                    // Keep our playlist in sync with the service's playlist.
                    mPlaylist = p;
                    // After this assignment the activity and the service share one Playlist
                    // object, so index moves made by the service show up in the list once the
                    // adapter points at it.
                    mAudioService.startPosition = 0;
                    mAudioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null){
                        adapter.setPlaylist(p);
                    }
                }

                // A requested track plays only if the service is stopped, or is paused on a
                // different playlist. For example, with AutoPlayTrack 3 and the service paused on
                // this same playlist, nothing starts, but the request is still cleared so it
                // cannot fire later.
                if (mAutoPlayTrack >= 0) {
                    if (mAudioService.isStopped() ||
                            (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()))) {
                        playTrackAt(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoPlayFirst = false;
                } else if (mAutoPlayFirst) {
                    playTrackAt(0);
                    mAutoPlayFirst = false;
                }

            }

            // Finally, sync the shuffle and repeat indicators with the playlist's state.
            updateShuffleIcon(getPlaybackOrder());
            updateRepeatIcon(getRepeatMode());
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; mAudioService keeps its last value.
			mServiceBound = false;
		}
	};

    /**
     * Runs when the cache service connects, once per bind in onStart.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName servName, IBinder binder) {
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheBound = true;
            // Selects the shared cache file, then merges in this activity's own cache file; the
            // scan started next runs only after both calls, so its hasEntry lookups see the merged
            // entries.
            mCacheService.selectCache("audio_cache.dat");
            mCacheService.loadForMerge("Audio113961_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCacheBound = false;
            // Dropping the cache connection also drops the playback controller reference.
            mPlaybackController = null;
        }
    };

    /**
     * Each tick toggles the current time view's visibility, which makes the time blink while
     * paused; stopTimeBlink stops the ticks and leaves the view visible.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
                if (mBlinkState) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkState = !mBlinkState;
            }
        }
    });

    /**
     * Updates the seek bar and current time, then re-posts itself after 1000 ms for as long as the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {

            if (mAudioService == null) {
                return;
            }
            if (mSeekBar != null) {
                int position = mAudioService.getCurrentPosition();
                // A position of -1 means the service has none; the label then reads "0:00".
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    mSeekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The next tick is scheduled only while a seek bar exists and the service is
                // playing.
                if (mAudioService.isPlaying()) {
                    mSeekBar.postDelayed(mProgressUpdater, 1000);
                }
            }
        }
    };


    @Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio113961_activity_title);
	}


    @Override
    public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


    @Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Inflates the player controls, wires the buttons and list, restores saved state, then either
	 * builds the playlist from resources or asks the manager service for it; the result arrives
	 * later via PLAYLIST_LOADED or PLAYLIST_EXPANDED.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113961_activity_title);

        // setup playback controls and click behavior
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into the stub's place; if inflation returns nothing, the stub
        // is hidden so no empty space is left.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, and only gets a listener if the
        // layout actually contains it.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null){
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The list view is used without a null check, so the audio_main layout must contain the
        // recycler id.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        boolean autoRefresh = false;

		// Restores the dialog and fetch state. autoRefresh turns true when the info dialog was
		// open or a fetch was pending, and that forces a playlist load with a max age of 0 below.
		if (savedInstanceState != null) {
			// Retrieve state
			mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			autoRefresh = mShowingTrackInfo;
			// The key is built from pieces; it must stay identical to the one used in
			// onSaveInstanceState.
			mLastBadInfoHtml = savedInstanceState.getString("LastBad" + "7" + "Html");
			mPendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingItem != null) {
                autoRefresh = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
			mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Re-applies the saved player bar title before any service state arrives.
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null){
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent i = getIntent();
        if (i != null){
            // Read on every creation, including recreation, so a relaunch with the extra can queue
            // another auto-play.
            mAutoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

		// Load track titles into list view and start loading albums.
        mAutoPlayFirst = false;

        // If the manager service is already loading or expanding this playlist, no new request is
        // made; the activity waits for the manager's broadcast instead.
        boolean usePlaylistFile = !Audio113961_PlaylistManager.isLoadingOrExpanding(this);
		if (usePlaylistFile) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio113961_track_types, R.array.Audio113961_track_files);
            if (mPlaylistExpandable) {
                // Keeps the refresh item in the menu so the user can re-expand.
                mNeedRefresh = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms; this is replaced by 0 when the activity is
                // recreated with the info dialog or a pending fetch.
                long maxAge = mShowingTrackInfo || autoRefresh
                        ? 0L
                        : 1000L * 60L * 60L * 24L; // 24 hours
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and gets the saved shuffle and repeat modes. Its id is this class's name, which
                // is also the id used when expanding.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113961/playlist_254216_214224_113961";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio113961_track_files,
                        R.array.Audio113961_track_titles, R.array.Audio113961_track_descriptions,
                        R.array.Audio113961_track_types);
                // The three settings below must be in place before build().
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaybackOrder();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                mPlaylist = withTracks.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is computed only on first creation; a
            // recreated activity already restored it from the bundle.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio113961_track_types, R.array.Audio113961_track_files);
                mNeedRefresh = mPlaylistExpandable;
            }
            // If the menu is not built yet, the spinner request is remembered and started in
            // onCreateOptionsMenu.
            if (Audio113961_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set content for ad unit
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            mLastRotation = d.getRotation();
        }
        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Derives the two tint colours and applies them to the player bar: the primary colour is the
     * toolbar theme's text colour unless an override other than -1 is given, and the secondary
     * colour starts as the primary and becomes the theme's inactive variant when a toolbar theme
     * exists. Play, pause, previous, next and the times use primary; shuffle and repeat get
     * secondary until their update methods retint them by mode.
     */
    private void applyThemeColors(int colorOverride){

        if (colorOverride == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            // A theme resource id of 0 means no toolbar theme, so the earlier primary colour is
            // kept.
            if (themeAttr != 0) {
                mPrimaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            mPrimaryColor = colorOverride;
        }

        // default secondary color to primary color
        mSecondaryColor = mPrimaryColor;

        // update, if a different secondary color is used in the theme
        int themeAttr = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        // Without a toolbar theme the secondary colour stays equal to the primary, and the shuffle
        // and repeat indicators look the same in every mode.
        if (themeAttr != 0) {
            mSecondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, themeAttr),
                    mPrimaryColor);
        }

        // Each tint is applied only to views present in the inflated layout.
        ImageView playBtn = (ImageView) this.findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) this.findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null){
            trackTitle.setTextColor(mPrimaryColor);
        }
        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null){
            time.setTextColor(mPrimaryColor);
        }
        ImageView prevBtn = (ImageView) this.findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) this.findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null){
            totalTimeView.setTextColor(mPrimaryColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int colorOverride) {
        // -1 means the background is unchanged; the tint colours are re-derived either way.
        if (backgroundColor != -1) {
            mBackgroundColor = backgroundColor;
            LinearLayout msc = (LinearLayout) findViewById(R.id.music_controls);
            if (msc != null){
                msc.setBackgroundColor(mBackgroundColor);
            }
        }

        applyThemeColors(colorOverride);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service if not already bound or binding, starts and binds the cache
     * service, registers the three local receivers and refreshes the player bar. onStop undoes
     * each step.
     */
    @Override
	protected void onStart() {
		super.onStart();

        // Reads the default play mode from preferences again on every start.
        mPlayerType = PodcastPreferences.getDefaultPlayMode(this);

        // mServiceBinding stops a second bind while the first connection is still on its way.
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // The cache service is bound on every start without a guard, and onStop unbinds it without
        // one, so the two calls must stay paired.
        bindService(cacheIntent, mCacheConnection, BIND_AUTO_CREATE);


        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach these receivers.
        if (mAudioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioReceiver, iFilter);
            }
        }
        if (mRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, iFilter);
            }
        }
        if (mPlaylistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, iFilter);
            }
        }

        // Called before the service connects, this shows the idle "no track" state; the connection
        // callback refreshes again once the service arrives.
        refreshPlayerUi();
    }


    /**
     * On returning to this activity, refreshes the ads and follows the manager's stored status for
     * an expandable playlist: EXPANDED re-expands it, SAVED reloads the JSON file if it is under
     * 24 hours old, and any other status does nothing here.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (mPlaylistExpandable) {
			AdManager.refresh();

            PlaylistStatus status = Audio113961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED){
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000L * 60L * 60L * 24L; // 24 hours
                loadPlaylistFile(maxAge);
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
     * Saves the list position and playlist state on every pause, so refreshPlaylistView can scroll
     * back to it.
     */
    @Override
	protected void onPause() {
		super.onPause();

		// Runs after super.onPause, so the layout manager still reports the current scroll
		// position.
		savePlaybackState();
        mConfigChanging = false;
	}

    /**
     * Reloads the content ad into the same layout slot as onCreate does.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, cancels the cache scan, unbinds both services, unregisters the receivers
     * and drops cached views, in that order.
     */
    @Override
	protected void onStop() {
		super.onStop();

	    // The save is skipped while the manager is still saving or expanding.
	    if (mPlaylistExpandable) {
            if (!Audio113961_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // cancel(true) may interrupt the scan thread; the cancelled task then skips onPostExecute.
        if (mSyncTask != null) {
            mSyncTask.cancel(true);
            mSyncTask = null;
        }

		// An outstanding bind must be unbound too, or its connection would arrive after the
		// activity stopped.
		if (mServiceBound || mServiceBinding) {
            unbindService(mPlayerConnection);
            mServiceBound = false;
            mServiceBinding = false;
		}
		// Unbound unconditionally because onStart always binds it.
		unbindService(mCacheConnection);
		mCacheBound = false;
        if (mAudioReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null){
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        // Nulled so the next setTrackTitle or refreshPlayerUi finds the views again.
        mTrackTitleView = null;
        mSeekBar = null;
        stopRefreshIndicator();
	}

	/**
	 * Cancels any info fetch and stops the blinker so neither calls back into a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (mInfoTask != null) {
			mInfoTask.cancel(true);
			mInfoTask = null;
		}
		mPendingItem = null;
        mAudioService = null;
		if (mBlinker != null) {
			mBlinker.stop();
		}
		super.onDestroy();
	}

    /**
     * Marks a configuration change before the base class builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Saves the dialog, fetch and player bar state that onCreate reads back; every key here has a
	 * matching read there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save state
        if (mPendingItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingItem);
        }
        // The key must match the one onCreate reads.
        outState.putString("LastBad" + "7" + "Html", mLastBadInfoHtml);
		outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The scroll offset is only read while the dialog is open; otherwise the last stored
		// value, if any, is not written.
		if (mShowingTrackInfo && mTrackInfoView != null) {
            View sv = mTrackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
				mTrackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", mNeedRefresh);
		outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }


    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}


    /**
     * Asks the manager service to build the full track list from the resource arrays and save it
     * as Audio113961_playlist.json, then shows the refresh spinner; the result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // Expand the playlist and save it.
        Intent i = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio113961_PlaylistManager.class);

        // This template has no tracks; it carries the path, modes and id, and reaches the manager
        // through its static setter, while the track data travels as resource ids in the intent
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113961/playlist_254216_214224_113961";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The template is handed over before startService, so it is in place when the expand
        // request is sent.
        Audio113961_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four arrays are passed by resource id.
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio113961_track_files);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio113961_track_titles);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio113961_track_descriptions);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio113961_track_types);
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113961_playlist.json");
        // Starts the manager service; the JSON file written after expanding is the one
        // loadPlaylistFile reads later.
        i.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshIndicator();
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (mCacheService != null) {
            // Only one scan may update the cache at a time, so an old one is cancelled before its
            // replacement starts.
            if (mSyncTask != null) {
                mSyncTask.cancel(true);
            }
            mSyncTask = new CacheSyncTask();
            mSyncTask.owner = this;
            mSyncTask.execute();
        }
    }

    /**
     * Walks the playlist off the main thread and reconciles each track's cache entry with the
     * files on disk and with what the service is playing, returning whether any entry changed. It
     * reads the activity's fields directly through owner, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startPlaylistCacheTask before execute.
         */
        Audio113961 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean dataChanged = false;
            // The playlist reference is read once, so a playlist swapped in during the scan does
            // not change the list being walked.
            final Playlist playlist = owner.mPlaylist;

            // If cache service has not been initialized, then we have nothing to do.
            if (playlist == null || owner.mCacheService == null) {
                return new Boolean(dataChanged);
            }

            // Read once per scan; with caching disabled every cached file counts as missing below.
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean cachingStarted = CacheSettings.isAutoDownloadEnabled();

            // initialize some variables required by the loop
            if (owner.mAudioService != null) {
                // The service's current item only matters if the service holds this same playlist.
                final boolean currentPlaylist = playlist.isSameAs(owner.mAudioService.getPlaylist());

                // For any other playlist an empty item stands in, so isSameAs never matches and no
                // track is treated as the current song.
                final AudioItem item = currentPlaylist ? owner.mAudioService.getCurrentItem()
                        : AudioItem.empty();
                int size = playlist.size();

                // The loop checks for cancellation before each track, so a cancelled scan stops
                // between tracks.
                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    final AudioItem currentItem = playlist.getItem(i);

                    if (currentItem == null) {
                        continue;
                    }

                    final String fromUri = currentItem.uri;
                    final boolean currentSong = currentItem.isSameAs(item);

                    if (owner.mCacheService.hasEntry(fromUri)) {
                        final CacheItem cacheItem =
                                owner.mCacheService.getItem(fromUri);

                        // An entry marked cached whose file is gone, or with caching disabled,
                        // loses its cached mark. For example, a cached entry whose file was
                        // deleted flips to not cached and sets dataChanged.
                        if (cacheItem.cached) {
                            boolean cached = cachingEnabled && owner.cachedFileExists(cacheItem.fileName);
                            if (!cached) {
                                owner.mCacheService.setInCache(fromUri, false);
                                dataChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A finished download not yet marked cached is promoted if its file
                            // exists, otherwise its state falls back to NONE; either outcome
                            // counts as a change.
                            boolean cached = cachingEnabled && owner.cachedFileExists(cacheItem.fileName);
                            if (cached) {
                                owner.mCacheService.setInCache(fromUri, true);
                            } else {
                                owner.mCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            }
                            dataChanged = true;
                        }

                        // Uses the state from the item read before the updates above.
                        CacheItem.CacheState state = cacheItem.state;
                        // A queued track starts downloading only with auto download on, and only
                        // if it is downloadable and not a live stream.
                        if (cachingStarted && state == CacheItem.CacheState.QUEUED) {
                            if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                owner.mCacheService.download(currentItem.uri, false);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark on any track other than the service's
                            // current one is stale and is reset to STOPPED.
                            if (!currentPlaylist || !currentSong) {
                                owner.mCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }
                    }

                    // The service's current track is re-marked from its live state: streaming or
                    // playing, else paused.
                    if (currentPlaylist && currentSong) {
                        if (owner.mAudioService.isPlaying()) {
                            if (owner.mAudioService.isStreaming()) {
                                owner.mCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.mCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        } else if (owner.mAudioService.isPaused()) {
                            owner.mCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                        } else {
                            // A current track that is neither playing nor paused keeps its entry
                            // untouched and does not count as a change.
                            continue;
                        }

                        dataChanged = true;
                    }
                }
            } else {
                // Without a bound player service only the file checks run; nothing is queued for
                // download and no play states are touched.
                int size = playlist.size();

                for (int i = 0; (i < size) && !isCancelled(); i++) {
                    AudioItem currentItem = playlist.getItem(i);

                    if (currentItem == null) {
                        continue;
                    }
                    final String fromUri = currentItem.uri;

                    if (owner.mCacheService.hasEntry(fromUri)) {
                        final CacheItem cacheItem =
                                owner.mCacheService.getItem(fromUri);

                        if (cacheItem.cached) {
                            boolean cached = cachingEnabled && owner.cachedFileExists(cacheItem.fileName);
                            if (!cached) {
                                owner.mCacheService.setInCache(fromUri, false);
                            } else {
                                // An entry that is cached and whose file exists needs no change.
                                continue;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cached = cachingEnabled && owner.cachedFileExists(cacheItem.fileName);
                            if (cached) {
                                owner.mCacheService.setInCache(fromUri, true);
                            } else {
                                owner.mCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            // Entries neither cached nor downloaded are left alone here.
                            continue;
                        }

                        dataChanged = true;
                    }
                }

            }

            return new Boolean(dataChanged);
        }

        /**
         * Runs on the main thread after a scan that was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // The list is redrawn only when an entry changed and the view still exists.
            if (!isCancelled() && dataChanged && owner.mRecyclerView != null) {

                RecyclerView.Adapter adapter = owner.mRecyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }

            }

        }

        /**
         * A cancelled scan does nothing further.
         */
        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Returns false for a missing service or a null or empty name; otherwise it checks the file at
     * the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getPath(fileName)).exists();
    }

    /**
     * Shows mPlaylist in the list, creating the adapter on first use and otherwise swapping its
     * playlist, restarts the cache scan, scrolls to the saved position, then handles any pending
     * auto-play the same way the connection callback does.
     */
    private void refreshPlaylistView() {

        if (mRecyclerView == null) {
            return;
        }

        // The adapter receives this activity as its context, track click listener and track menu
        // listener.
        if (mRecyclerView.getAdapter() == null){
            mRecyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, mPlaylist,
                    R.layout.audio_list_row_audio113961));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // Rescans the cache for the new playlist; startPlaylistCacheTask does nothing until the
        // cache service is bound.
        startPlaylistCacheTask();
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaybackState; 0 scrolls to the top.
            final int index = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }

        // Without both playlist and service, auto-play stays pending for the connection callback.
        if (mPlaylist != null && mAudioService != null) {

            if (mAutoPlayTrack >= 0) {
                boolean currentPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());

                boolean stopped = false;
                boolean paused = false;
                boolean play = false;

                // determine whether or how to play track
                stopped = mAudioService.isStopped();
                paused = mAudioService.isPaused();
                // Example: service stopped gives play = true; paused on this playlist gives false;
                // paused on another playlist gives true.
                play = stopped || (paused && !currentPlaylist);

                // actually play it
                if (play) {
                    playTrackAt(mAutoPlayTrack);
                }
                // The track request is cleared whether or not it played.
                mAutoPlayTrack = -1;
            } else if (mAutoPlayFirst) {

                // determine if currently playing a different playlist
                boolean currentPlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());

                boolean stopped = false;
                boolean paused = false;
                boolean play = false;

                // determine whether or how to play track
                stopped = mAudioService.isStopped();
                paused = mAudioService.isPaused();
                play = stopped || (paused && !currentPlaylist);

                // actually play it
                if (play) {
                    playTrackAt(0);
                }
            } else {
                // Returns before clearing mAutoPlayFirst, since no request was pending.
                return;
            }
            mAutoPlayFirst = false;

        }

    }


    /**
     * Starts the tapped track and logs a play event. Negative positions, which an adapter can
     * report for a row no longer bound, are ignored.
     */
    @Override
    public final void onTrackClicked(int position) {
        final int index = position;
        // Rejects negative positions before they reach playTrackAt.
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getString(R.string.Audio113961_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113961");
    }

    /**
     * Moves this playlist to the given index, hands the playlist to the service and sends it the
     * play action with that index; if the service is not bound yet, it binds with the same intent
     * and the connection callback refreshes the bar.
     */
    private void playTrackAt(int position) {
        int index = position;
		if (mPlaylist != null) {
            // The index is set before the item check below, so even a position the adapter cannot
            // supply moves the playlist's current index.
            mPlaylist.setCurrentIndex(index);
        }

        // The adapter is the source of truth for whether the position holds a track; no adapter or
        // no item means nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(position)
                : null;
        if (item == null){
            return;
        }
        if (mAudioService == null){
            return;
        }
		// The service always gets this activity's playlist before the play request, so the index
		// refers to the same list.
		mAudioService.setPlaylist(mPlaylist);
        mAudioService.startPosition = 0;
        mAudioService.setAutoResume(false);

        // Uses the service's own action string and class, so the intent reaches the running
        // instance.
        Intent audioIntent =  new Intent(mAudioService.getPlayAction(), null,
                        this, mAudioService.getClass());

        audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);

        startService(audioIntent);

        // Nulling the title view makes refreshPlayerUi replace the title with the service's
        // now-playing text, since that method updates the title whenever the cached view is null.
        mTrackTitleView = null;
        // If the connection is still pending, it is bound here and the UI refresh happens in the
        // connection callback.
        if (!mServiceBound) {
            mServiceBinding = true;
            bindService(audioIntent, mPlayerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
	}


    /**
     * The shuffle and repeat preferences live in this named file, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible" +
                ".AudioActivity", MODE_PRIVATE);
    }


    /**
     * Sets the repeat mode on the service and the playlist, updates the icon, persists the mode by
     * name and shows the toast if one is given.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {

            mPlaylist.repeatMode = mode;
        }
       updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                // commit writes synchronously, so getRepeatMode already reads the new value on the
                // next call.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0){
            showToast(toast);
        }


    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the icon,
     * persists the mode and optionally shows a toast.
     */
    private void applyPlaybackOrder(Playlist.ShuffleMode newOrder, String toast) {
        if (mPlaylist != null) {

            mPlaylist.shuffleMode = newOrder;
            if (newOrder == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist svclist = null;
        if (mAudioService != null) {
            svclist = mAudioService.getPlaylist();
        }
        if (svclist != null) {
            svclist.shuffleMode = newOrder;
            if (newOrder == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if it does not already have this playlist's
                // order, so a list that was shuffled just above, for example when both fields
                // point to one Playlist, is not shuffled a second time.
                if (mPlaylist == null || !svclist.hasSameOrder(mPlaylist)) {
                    svclist.shuffle();
                }
            }

        }

        updateShuffleIcon(newOrder);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        newOrder.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }


    /**
     * Returns the saved repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            final String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored name that is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // Because valueOf never returns null, this fallback runs only when the preferences object
        // is null; it then asks the playlist, then the service, then uses OFF.
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * Returns the saved shuffle mode, defaulting to SEQUENTIAL; valueOf throws on an unknown name,
     * and the fallback chain below runs only when the preferences object is null.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        final SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode order = null;
        if (prefs != null) {
            final String orderName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            order = Playlist.ShuffleMode.valueOf(orderName);

        }
        if (order == null) {
            if (mPlaylist != null) {
                order = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                order = mAudioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Persists the first fully visible row and the playlist's playback state and current index in
     * the activity's private preferences.
     */
    private void savePlaybackState() {

        if (mLayoutManager != null) {
            int first = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is saved as 0.
            int savedIndex = first != RecyclerView.NO_POSITION ? first : 0;
            // getPreferences is private to this activity, a different file from getAudioPrefs.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt("listIndex", savedIndex);
                    if (mPlaylist != null) {
                        ed.putString("playerState", mPlaylist.playbackState.name());
                        ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
		}

    }

    /**
     * Builds the options menu: the share item is pinned to the action bar or removed, and the
     * refresh item is kept only when the playlist can be re-expanded.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned with its icon when mShowShareAction is set, and removed
        // otherwise.
        if (mShowShareAction) {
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
        // Keeps a handle on the refresh item so the spinner can be shown; a spinner requested
        // before the menu existed is started now.
        if (mNeedRefresh) {
			mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshIndicator();
            }
		} else {
			mRefreshItem = null;

            menu.removeItem(R.id.refresh);
		}
        // The base class's createOptionsMenu supplies the return value.
        return super.createOptionsMenu(inflater, menu);
	}


    /**
     * Checks the submenu items that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                // Only SEQUENTIAL maps to "off"; every other order shows "on".
                int modeId = getPlaybackOrder() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(modeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int modeId = R.id.repeat_mode_off;
                // OFF and any unlisted mode check the "off" item.
                switch (mode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeItem = repeatMenu.findItem(modeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the options menu. Refresh, go-to-current-track, stop and share return true here, and
     * so do the repeat items when a playlist exists; the shuffle items and everything else
     * continue to the base class.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case R.id.refresh: {
				// Saves the list position before re-expanding, so the rebuilt list can scroll back
				// to it.
				savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio113961_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113961");
                Analytics.trackEvent("Audio", "Refresh", null);
                return true;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.shuffle_mode_off:
				applyPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Shuffle items break instead of returning, so the base class also sees the
				// selection.
				break;

            case R.id.shuffle_mode_on:
                applyPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off: {
                // Without a playlist a repeat choice is ignored and falls through to the base
                // class.
                if (mPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            // Sends the stop action to the service; with no service bound nothing happens, but the
            // item is still consumed.
            case R.id.stop: {
				if (mAudioService != null) {
                    Intent audioIntent =  new Intent(mAudioService.getStopAction(), null,
                            Audio113961.this, mAudioService.getClass());
                    startService(audioIntent);
				}
				return true;
			}

            // Builds the share text: the service's now-playing text plus a remote item's uri when
            // the service has a track, otherwise the playlist's current item via buildShareText,
            // and as a last resort a label for mCurrentTrackIndex.
            case R.id.share: {
                String shareText = "";
                // The now-playing text is skipped when it is empty or equals the no_track
                // placeholder.
                if (mAudioService != null && mAudioService.hasTrack()) {
                    String nowPlaying = mAudioService.getNowPlayingText();
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 && !nowPlaying.equals(
                            getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = mAudioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlayingItem.uri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    // Used only when the service has no track but the playlist has a current
                    // index.
                    AudioItem playlistItem = mPlaylist.getCurrentItem();
                    shareText = buildShareText(playlistItem);
                }
                // Empty text falls back to the label from TrackLabels.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, mCurrentTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                return true;
            }

            default:
                break;

		}
		// Items not handled above defer to the base class.
		return super.onOptionsItemSelected(item) ? true : false;
	}


    /**
     * True when the service is bound and holds this activity's playlist, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return mAudioService != null &&
                mPlaylist != null &&
                mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

	/**
	 * Builds a track's long-press menu. Each entry's item id is the list position and its group id
	 * selects the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share; the cache entries
	 * the adapter adds use groups 11 to 19.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
			AudioItem item = mPlaylist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
                // Track info is offered only when the position yields an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            // Ringtone is offered only on a device with telephony.
            if (mCanSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mCanSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mCanSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The adapter adds the cache entries for this item, and is told whether it is the
            // service's current track.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, mCacheService, mAudioService, isCurrentPlaylistPlaying() && mPlaylist.isCurrentIndex(position));
            if (mCanShare) {
                menu.add(4,
                        position, 0, R.string.audio_context_menu_share);
            }
		}
	}


    /**
     * Routes a context menu choice by group id, with the item id carrying the list position;
     * choices not handled here go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 marks an item that carries no position, so it goes straight to the base class.
        int positionOfListItem = item.getItemId();
        if (positionOfListItem == -1){
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        switch (item.getGroupId()){
            case 1:
                if (mCanSetRingtone) {
                    // Setting a sound needs the system write settings permission first; without it
                    // the user goes to the settings screen, and onActivityResult resumes with the
                    // storage permission step.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1,
                                positionOfListItem);
                    } else {
                        requestWriteSettingsPermission(1,
                                positionOfListItem);
                    }
                }
                break;
            case 2:
                if (mCanSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2,
                                positionOfListItem);
                    } else {
                        requestWriteSettingsPermission(2,
                                positionOfListItem);
                    }
                }
                break;
            case 3:
                if (mCanSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3,
                                positionOfListItem);
                    } else {
                        requestWriteSettingsPermission(3,
                                positionOfListItem);
                    }
                }
                break;
            case 4:
                if (mCanShare) {

                    Intent shareIntent = null;
                    // Shares the chosen row's item, not the playing one; an empty text falls back
                    // to the track label.
                    if (mPlaylist != null) {
                        AudioItem shareItem = mPlaylist.getItem(positionOfListItem);
                        if (shareItem != null) {
                            String shareText = buildShareText(shareItem);

                            // If text is empty, use bundle's track title instead.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, mCurrentTrackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {

                        startActivity(shareIntent);
                    }
                }
                break;

            // Track info: the item is stored as pending and the progress dialog is shown;
            // onPrepareDialog for that dialog starts the actual fetch.
            case 6:
                if (mPlaylist != null) {
                    AudioItem infoItem = mPlaylist.getItem(positionOfListItem);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog reads it
                        // synchronously.
                        mPendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Groups 11 to 19 come from the adapter's cache entries.
            default: {
                switch (item.getGroupId()) {
                    // Download then play: the cache service downloads the track and, when done,
                    // fires a pending intent that asks the player service to play this position.
                    case 11:
                        if (mPlaylist != null) {

                            AudioItem autoplayItem = mPlaylist.getItem(positionOfListItem);
                            // Only downloadable, non-live items qualify; others are ignored
                            // silently.
                            if (autoplayItem != null && autoplayItem.isDownloadable() && !autoplayItem.type.isLiveStream()) {
                                // Each pending intent gets its own request code from RequestCodes,
                                // so two of them built from similar intents do not replace each
                                // other.
                                int requestCode = RequestCodes.next();
                                final String title = autoplayItem.title;

                                final Intent audioIntent =
                                        new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null,
                                                this, AudioService.class);
                                audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                                        positionOfListItem);
                                audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
                                        0);
                                if (mPlaylist != null) {
                                    audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                            mPlaylist.id);
                                }
                                audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio113961_PlaylistManager.getActionPrefix());
                                if (title != null && ! title.isEmpty()) {
                                    audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                                }

                                // A pending load intent rides along so the player service can
                                // reload this playlist from its JSON file if it needs to.
                                final Intent loadIntent = Audio113961_PlaylistManager
                                        .createLoadIntent(
                                                Audio113961.this, "Audio113961_playlist.json");
                                // Both pending intents are immutable, so the receiving service
                                // cannot change their extras.
                                final PendingIntent loadPendingIntent =
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);

                                final PendingIntent autoPlayPendingIntent =
                                        PendingIntent.getService(this,
                                                requestCode, audioIntent, PendingIntent.FLAG_IMMUTABLE);
                                // A null pending intent shows an error toast instead of starting
                                // anything.
                                if (autoPlayPendingIntent != null) {
                                    // With the cache service bound the download is started
                                    // directly; otherwise a DOWNLOAD intent with the same uri and
                                    // autoplay data starts the service.
                                    if (mCacheService != null) {
                                        mCacheService.startDownload(autoplayItem.uri, false, true,
                                                autoPlayPendingIntent);
                                    } else {
                                        final Intent cacheIntent =
                                                new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                                autoplayItem.uri);
                                        cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                                true);
                                        cacheIntent.putExtra(
                                                "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                                autoPlayPendingIntent);


                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio113961_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio113961");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                        break;

                    // Download only, with autoplay off; the same bound-or-intent choice as above
                    // applies.
                    case 12:
                        if (mPlaylist != null) {
                            AudioItem downloadItem = mPlaylist.getItem(positionOfListItem);
                            if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                if (mCacheService != null) {
                                    mCacheService.download(downloadItem.uri, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI",
                                            downloadItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Cancel only works while the cache service is bound; there is no intent
                    // fallback.
                    case 13:
                        if (mPlaylist != null && mCacheService != null) {
                            AudioItem cancelItem = mPlaylist.getItem(positionOfListItem);
                            if (cancelItem != null) {
                                mCacheService.cancelDownload(cancelItem.uri);
                            }
                        }
                        break;

                    // Groups 14 and 15 both start the selected track and log the same play event.
                    case 14:
                        playTrackAt(positionOfListItem);

                        getEventName();
                        getString(R.string.Audio113961_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio113961");
                        break;

                    case 15:
                        playTrackAt(positionOfListItem);

                        getEventName();
                        getString(R.string.Audio113961_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio113961");
                        break;

                    // Pause is sent only when the service holds this playlist and the row is its
                    // current track; otherwise the choice is ignored.
                    case 16:
                        if (mAudioService != null && mPlaylist != null &&
                                mPlaylist.isSameAs(mAudioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(positionOfListItem)) {
                            // Clears the start position and auto-resume before pausing, as the
                            // other transport actions do.
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoResume(false);
                            final Intent intent = new Intent(mAudioService.getPauseAction(), null,
                                    this, mAudioService.getClass());
                            startService(intent);
                        }
                        break;

                    case 17:
                        if (mAudioService != null && mPlaylist != null &&
                                mPlaylist.isSameAs(mAudioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(positionOfListItem)) {
                            mAudioService.startPosition = 0;
                            mAudioService.setAutoResume(false);
                            final Intent intent = new Intent(mAudioService.getStopAction(), null,
                                    Audio113961.this, mAudioService.getClass());
                            startService(intent);
                        }
                        break;

                    // Resets playback progress to the start: the current track is also seeked to
                    // 0, while any other track only has its stored progress cleared.
                    case 18:
                        if (mAudioService != null && mPlaylist != null) {
                            boolean positionReset = false;
                            // For the current track the service seeks and the cache progress is
                            // cleared if the cache service is bound.
                            if (mPlaylist.isSameAs(mAudioService.getPlaylist())
                                    && mPlaylist.isCurrentIndex(positionOfListItem)) {
                                mAudioService.startPosition = 0;
                                mAudioService.setAutoResume(false);
                                mAudioService.seekTo(0);
                                if (mCacheService != null) {
                                    mCacheService.setProgress(mPlaylist.getUri(positionOfListItem), 0);
                                }
                                positionReset = true;
                            } else if (mCacheService != null) {
                                // Another track's stored progress can only be cleared while the
                                // cache service is bound.
                                mCacheService.setProgress(mPlaylist.getUri(positionOfListItem), 0);
                                positionReset = true;
                            }

                            // The list is redrawn only when a reset actually happened.
                            if (positionReset) {
                                final RecyclerView.Adapter adapter =
                                        mRecyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached file either directly or through a DELETE intent when the
                    // cache service is not bound.
                    case 19:
                        if (mPlaylist != null) {
                            AudioItem deleteItem = mPlaylist.getItem(positionOfListItem);
                            if (deleteItem != null) {
                                if (mCacheService != null) {
                                    mCacheService.deleteCachedFile(deleteItem.uri);
                                } else {
                                    final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", deleteItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    // Unknown groups are reported as unhandled so the base class can take them.
                    default:
                        handled = false;
                        break;
                }
            }
        }

		// Unhandled choices fall back to the base class.
		return handled ? true : super.onContextItemSelected(item);
    }


    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * The type number doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound was asked for; the pending fields remember the choice while the prompt is
     * open.
     */
    private void requestRingtonePermission(int type, int ringtoneId) {
        mPendingPermissionRequest = type;
        mPendingItemId = ringtoneId;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Without permission, a rationale dialog comes first if the system says one should be
        // shown, otherwise the system prompt opens directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Declining or cancelling the rationale dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending type as the request code, read when OK
                                        // is tapped.
                                        ActivityCompat.requestPermissions(Audio113961.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                mPendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, or any other button, drops the pending request.
                                    default: {
                                        mPendingPermissionRequest = -1;
                                        mPendingItemId = -1;
                                    }

                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPendingPermissionRequest = -1;
                                mPendingItemId = -1;
                            }
                        });
            } else {
                // The result arrives in onRequestPermissionsResult with this type as the request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Already granted: the sound is set at once and the pending fields are cleared.
            switch (type) {
                case 1: // ringtone
                    setAsSound(ringtoneId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsSound(ringtoneId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsSound(ringtoneId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared for every type, including unknown ones that set nothing.
            mPendingPermissionRequest = -1;
            mPendingItemId = -1;
        }
    }

    /**
     * One click listener serves both buttons, telling them apart by the button argument; back or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    /**
     * Completes a sound request after the permission prompt. Request codes 1 to 3 set the matching
     * sound only when the first result is granted; an empty result array counts as denial. Any
     * other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                              int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(mPendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared on every path, granted or not.
        mPendingPermissionRequest = -1;
        mPendingItemId = -1;
    }


    /**
     * Asks the user, through a confirm dialog, to open the system screen where this app can be
     * allowed to change system settings; the pending type and position are kept so
     * onActivityResult can resume.
     */
    private void requestWriteSettingsPermission(int type, int ringtoneId) {
        mPendingPermissionRequest = type;
        mPendingItemId = ringtoneId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                mPendingPermissionRequest = -1;
                                mPendingItemId = -1;
                            }

                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingPermissionRequest = -1;
                        mPendingItemId = -1;
                    }
                });
    }

    /**
     * The write settings check exists only from Android M on; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * Fills the info dialog fields from the item and optional stream metadata and shows the
     * dialog. It can be called from a background fetch callback, so the work is posted to the main
     * thread handler.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastMetadata metadata) {
        // The fetch is finished, so the task and pending item are cleared at once, before the
        // posted work runs.
        mInfoTask = null;
        mPendingItem = null;
        if (mHandler != null) {
            // Everything touching views and dialogs runs on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog appears.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Metadata sections are built only for a real result, not null or the empty
                    // metadata object.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String linebreak = System.getProperty("line.separator");

                        // A song title is appended after a blank line; for example item title
                        // "News" and song title "Live" give "News", a blank line, then "Live".
                        if (metadata.getSongTitle().length() > 0) {
                            mTrackInfoTitle = item.title +
                                    linebreak + linebreak + metadata.getSongTitle();
                        } else {
                            mTrackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        String online = getString(metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Builds the stream section as lines: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        mTrackInfoShoutcast = online + linebreak +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + linebreak +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + linebreak +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + linebreak +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked here, so those sections stay hidden for
                    // this path.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;

                    // A new item always opens at the top.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether this uri failed its previous metadata
                    // fetch.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio",
                                "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio",
                                "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null uri or the uri whose last metadata fetch failed.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null) && !url.equals(mLastBadInfoHtml);
    }

    /**
     * Creates the two dialogs of the track info flow; content is filled in onPrepareDialog each
     * time a dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
                .setView(mTrackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both OK and cancel mark the dialog closed, so it is not restored after
						// recreation.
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
			
			case DIALOG_GETTING_TRACK_INFO:
				{
					// An indeterminate progress dialog shown while a track's info is fetched.
					ProgressDialog prog = new ProgressDialog(this);
					dialog = prog;
					prog.setMessage(getString(R.string.getting_track_info));
					prog.setIndeterminate(true);
					prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the wait cancels the running fetch and clears its state.
							if (mInfoTask != null) {
								mInfoTask.cancel(true);
								mInfoTask = null;
								mPendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Fills the info dialog from the mTrackInfo fields, or, for the progress dialog, starts the
     * fetch for mPendingItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            // Content is filled only while the dialog is marked open and its view exists.
            if (mShowingTrackInfo && mTrackInfoView != null) {

                TextView title = (TextView) mTrackInfoView
                        .findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title text.
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        title.setText(mTrackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = mTrackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(
                        R.id.artist_line);
                TextView artist = (TextView) mTrackInfoView.findViewById(
                        R.id.artist_text);
                // Each of the following sections hides its heading, divider and text when its
                // value is null or empty; the same rule repeats for album, year, stream details
                // and description.
                if (mTrackInfoArtist == null || mTrackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(mTrackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(
                        R.id.album_line);
                TextView album = (TextView) mTrackInfoView.findViewById(
                        R.id.album_text);
                if (mTrackInfoAlbum == null || mTrackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(mTrackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(
                        R.id.year_line);
                TextView year = (TextView) mTrackInfoView.findViewById(
                        R.id.year_text);
                if (mTrackInfoYear == null || mTrackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(mTrackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcast = (TextView) mTrackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(mTrackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(
                        R.id.description_line);
                TextView description = (TextView) mTrackInfoView.findViewById(
                        R.id.description_text);
                // Only when a description is shown is the saved scroll offset applied.
                if (mTrackInfoDescription == null ||
                        mTrackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(mTrackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known; an immediate scrollTo could be limited by the not
                            // yet measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(
                                            0, mTrackInfoScrollY);

                                }
                            });
                        }
                    }
                }
            }
            break;
            // Starts the info fetch that matches the item type; each branch ends by showing the
            // info dialog through a callback, or by removing the progress dialog on failure.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = mPendingItem;
                if (item != null) {
                    // Live streams get their metadata from the stream address.
                    if (item.type.isLiveStream()) {
                        // A stream whose last fetch failed is not fetched again; the dialog shows
                        // with empty metadata.
                        if (isNewTrackInfo(item.uri)) {
                            mPendingItem = item;
                            TrackInfoLoader.ResultListener callback =
                                    new TrackInfoLoader.ResultListener() {
                                        @Override
                                        public void onResult(ShoutcastMetadata metadata) {
                                            showTrackInfo(item, metadata);
                                        }

                                        @Override
                                        public void onError(final String url, final int code) {
                                            mInfoTask = null;
                                            mPendingItem = null;
                                            // Remembering the failing uri makes the next request
                                            // for it skip the fetch.
                                            mLastBadInfoHtml = item.uri;

                                            if (mHandler != null) {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    }
                                                });
                                            }
                                        }
                                    };
                            // The fetch runs in the background; its callbacks post back through
                            // mHandler.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            mInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // Shows the dialog with only the item's own title and description.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {

                        // Non-stream items get their tag info through a callback object.
                        mPendingItem = item;
                        MetadataCallback callback =
                                new Audio113961TrackInfoCallback(this, item);
                        // Assets are opened from the APK by path; other items are fetched by uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            mInfoTask = assetTask;
                            try {
                                String file = item.uri;
                                // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String folder = mPlaylist != null ? mPlaylist.folder : null;
                                String path = folder == null || "".equals(folder) ? file :
                                        folder + "/" + file;
                                // openFd throws IOException for a missing asset and also for one
                                // stored compressed in the APK.
                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                 ioe.printStackTrace();
                                mInfoTask = null;
                                mPendingItem = null;
                                if (mHandler != null) {
                                    mHandler.post(new Audio113961TrackInfoErrorTask(this, item));
                                }
                            }
                        } else {
                            // Any non-asset item is fetched remotely by uri.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            mInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }

                    }
                } else {
                    // With no pending item, a failure runnable is posted and the case is logged.
                    if (mHandler != null) {
                        mHandler.post(new Audio113961TrackInfoFailedTask(this));
                    }
                    Analytics.trackEvent("Audio",
                            "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;

        }
    }

    /**
     * Returns from the write settings screen (request 50) and resumes the sound request if
     * permission is now granted; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50){
            if (canWriteSettings()) {
                // Resumes only if a request is still pending.
                if (mPendingPermissionRequest != -1 && mPendingItemId != -1){
                    requestRingtonePermission(mPendingPermissionRequest, mPendingItemId);
                }
            } else {
                // Permission still missing: the request is dropped.
                mPendingPermissionRequest = -1;
                mPendingItemId = -1;

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks SetRingtoneService to set the track at the given position as the given sound type,
     * after checking in order: external storage mounted, playlist present, valid item, not a live
     * stream, and telephony available when the type is ringtone. Each failed check shows its own
     * toast.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem item = null;
                // An invalid position leaves item null, which leads to the could-not-get-item
                // toast.
                if (mPlaylist.isValidIndex(position)) {
                    item = mPlaylist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone is refused.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder to resolve it, and the sound
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            mPlaylist.folder);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Storage not mounted.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager sound type to its display name; any type other than alarm, ringtone
     * or notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    // Reached only with a type that none of the callers pass.
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds share text from an item's title, optional artist, album and year, and a remote item's
     * uri, wrapped in the listening_to string. Example: title "Track 1" and album "Vol 2" with no
     * artist or year give "Track 1 (Vol 2)"; a remote item adds a space and its uri.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the available details in parentheses, e.g. "Title (artist, album, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    // Details are joined with ", " inside one pair of parentheses, in the order
                    // artist, album, year, skipping missing ones.
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                // Remote items also share their address; local items share only the title text.
                if (item.isRemote()) {
                    shareText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    shareText = title;
                }
            } else {
                // Without a title the uri alone is used; with neither, the wrapped text is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format string.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Handles the player bar buttons. Play always hands the service this playlist; previous and
     * next go through the service only when it holds this playlist, otherwise they move this
     * playlist's index locally and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startPosition = 0;
                Intent audioIntent = new Intent(mAudioService.getPlayAction(), null,
                        this, mAudioService.getClass());
                // Plays from this playlist's current index, or 0 when there is no playlist.
                audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
                getEventName();
                getString(R.string.Audio113961_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113961");
            }
        } else if (id == R.id.pause) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getPauseAction(), null,
                        this, mAudioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getStopAction(), null,
                        this, mAudioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track itself and broadcasts the
            // change.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(mAudioService.getPreviousAction(), null,
                        this, mAudioService.getClass()));
            } else if (mPlaylist != null) {
                // Only the highlighted row moves; nothing starts playing.
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(mAudioService.getNextAction(), null,
                        this, mAudioService.getClass()));
            } else if (mPlaylist != null) {
                mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode counts as shuffle
            // and switches back to sequential.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player bar from the player service's local broadcasts, but only while the
     * service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely.
            final boolean currentPlaylist = isCurrentPlaylistPlaying();
            if (!currentPlaylist) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String state =
                        intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
                        0);
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState pbState =
                        AudioService.PlaybackState.valueOf(state);

                switch (pbState) {
                    // Stopped: seek bar and time reset, play button shown, blinking stopped, and
                    // the title cleared unless it already shows the no_track text.
                    case Stopped: {
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null){
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);

                        stopTimeBlink();
                        // A title that is already the no_track text stays.
                        if (mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    break;
                }
                    case Playing: {
                        // Playing: a full refresh, which also restarts the one-second progress
                        // updates.
                        refreshPlayerUi();

                        setPlayPauseVisible(true);

                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        setPlayPauseVisible(false);

                        // Paused: the time display blinks.
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing: shows the upcoming track's title and resets the progress
                        // display.
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default:
                        break;
                }

                // Any state change redraws the list so row indicators follow.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label when the seek bar is found.
                if (mSeekBar != null) {
                    int pos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a new text is blanked instead as
                // long as the current title is not the no_track text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (mAudioService != null &&
                        AudioService.PlaybackState.Stopped == mAudioService.getState() &&
                        mStatusText != null && ! mStatusText.equals(getString(R.string.no_track))) {
                    // Keeps the bar blank after a stop even if a now-playing update follows.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    /**
     * Hands the given playlist to the service while carrying over what the service is playing. If
     * the service's list is a different playlist altogether, nothing is handed over; if it is the
     * same playlist but not a match, the current index is recomputed in the new copy first.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            // Audio Service plays its own copy of the playlist.
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that matches mPlaylist needs no index work; only the playback
                // state is copied.
                if (!servicePlaylist.matches(mPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Example: service index 4 but its current item sits at 6 in the
                    // new list, so indexOf returns 6; if the item is not found by identity, its
                    // uri is searched instead.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            mAudioService.getCurrentItem())) {
                        AudioItem current = mAudioService.getCurrentItem();
                        if (current != null) {
                            // No current item, or one missing from the new list, leaves index -1,
                            // and the current index is not changed.
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new copy takes over the service's playing, paused or stopped state.
                playlist.playbackState = mAudioService.getState();
            }
            // Reached after the checks above, or directly when the service has no playlist.
            mAudioService.setPlaylist(playlist);
            mAudioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager service: a loaded or expanded playlist replaces mPlaylist,
     * NOT_LOADED triggers an expand, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before mPlaylist is replaced, so it compares the service with the old
                // playlist: true if the service has none or has the same one.
                final boolean currentPlaylist = mAudioService != null &&
                        (mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().isSameAs(mPlaylist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();

                // The manager hands the result over through its static getter; null means nothing
                // to apply.
                Playlist p = Audio113961_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    mPlaylist = p;
                    mPlaylist.repeatMode = mode;
                    mPlaylist.shuffleMode = order;

                    // The saved shuffle and repeat modes are applied before syncing, so the
                    // service receives them as well.
                    syncServicePlaylist(mPlaylist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaybackOrder());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back to the JSON file.
                    savePlaylistFile();

                    // Only a service that had no playlist or the same one is switched to the new
                    // object.
                    if (currentPlaylist) {
                        // Resync audio service with our playlist.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if (mAudioService != null && isCurrentPlaylistPlaying() &&
                            mAudioService.getState() == AudioService.PlaybackState.Paused){
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
				}

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expanding.
                expandPlaylist();

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean currentPlaylist = mAudioService != null &&
                        (mAudioService.getPlaylist() == null ||
                        mAudioService.getPlaylist().isSameAs(mPlaylist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaybackOrder();

                Playlist p = Audio113961_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    mPlaylist = p;
                    mPlaylist.repeatMode = mode;
                    mPlaylist.shuffleMode = order;

                    syncServicePlaylist(mPlaylist);

                    refreshPlaylistView();
                    updateShuffleIcon(getPlaybackOrder());
                    updateRepeatIcon(getRepeatMode());
                    if (currentPlaylist) {
                        // Resync audio service with our playlist.
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshIndicator();

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (state != null) {
                    // valueOf throws if the status is not a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(state);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        // Only an expand error affects the UI, by stopping the spinner.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view; before the menu
     * exists the request is stored and onCreateOptionsMenu starts it.
     */
    private void startRefreshIndicator() {

        // The item is null when the menu is not built yet or when refresh is not offered.
        if (mRefreshItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }

    }


    /**
     * Collapses the spinner and cancels any stored request, so a later menu build will not start
     * it.
     */
    private void stopRefreshIndicator() {

        if (mRefreshItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
        }
        // Cleared even without a menu item.
        mStartProgressWhenReady = false;

    }

    /**
     * Re-syncs the whole player bar with the service: seek range, position, times, title and play
     * or pause button when the service holds this playlist, or an idle "no track" state otherwise.
     */
    private void refreshPlayerUi() {

        // Looked up on every call, since onStop nulls the cached seek bar.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // Controls are enabled only while the service holds this playlist.
            if (mAudioService != null && isCurrentPlaylistPlaying()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    // The duration becomes the seek bar's range, so progress values are in the
                    // same units as the service's positions.
                    int max = mAudioService.getDuration();
                    mSeekBar.setMax(max);
                    // The title is replaced only when the view is not cached yet or the status
                    // shows nothing or no_track, so a message set elsewhere survives a refresh.
                    if (mTrackTitleView == null || mStatusText == null ||
                            mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getCurrentPosition();
                    // -1 means no position yet and is shown as 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = mAudioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));

                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater while playing.
                    if (mAudioService.isPlaying()) {

                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }

                } else {
                    mSeekBar.setProgress(0);
                }
                // A fresh listener is installed on each refresh.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                        // do nothing
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int pos, boolean fromUser) {
                        // Only drags by the user seek, and only when the service holds this
                        // playlist; the time label follows the drag in any case.
                        if (fromUser && mAudioService != null) {
                            if (isCurrentPlaylistPlaying()) {

                                mAudioService.seekTo(pos);
                            }
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                    }
                });

                // The button shows pause while playing and play otherwise.
                boolean active = mAudioService.isPlaying();
                setPlayPauseVisible(active);
            } else {
                // No service or another playlist: everything resets and the list is redrawn.
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the manager service to load Audio113961_playlist.json, passing the maximum age in
     * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.action.LOAD",
                null, this, Audio113961_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                        "Audio113961_playlist.json");
        // Callers pass 86,400,000 (24 hours) or 0.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Hands mPlaylist to the manager through its static setter and asks it to write
     * Audio113961_playlist.json.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113961.PlaylistManager.action.SAVE",
                null, this, Audio113961_PlaylistManager.class);

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio113961_playlist.json");
        // Set before the service starts, so the save request has the playlist to write.
        Audio113961_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(intent);
    }

    /**
     * Shows pause and hides play only when active is true and the service holds this playlist; in
     * every other case play is shown.
     */
    private void setPlayPauseVisible(boolean active){
        boolean isCurrent = active && isCurrentPlaylistPlaying();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (isCurrent) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (isCurrent) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the shuffle icon with the primary colour; SEQUENTIAL and any other mode reset
     * the drawable and use the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode){
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Keeps the drawable as is and only changes the tint.
                case SHUFFLE:
                    shuffle.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Shows repeat-one for ONE_TRACK, and the plain repeat icon for the other modes; ONE_TRACK and
     * ALL_TRACKS use the primary tint, OFF and others the secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
                // Only this mode switches to the single-track icon.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    /**
     * Shows a short message through the shared toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and then re-texted for each message.
            if (mToast == null){
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Looks up the total time view lazily and sets its text if the view exists.
     */
    private void setTotalTime(String time) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time){
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(time);
        }
    }

    /**
     * Sets the player bar title and records it in mStatusText.
     */
    private void setTrackTitle(String title){
        // Stored before the view lookup, so the text is kept for saving and comparisons even when
        // the view is missing.
        mStatusText = title;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }

    }

    /**
     * Stops the blinker and forces the time visible, since a tick may have left it invisible;
     * nothing happens while the time view has not been found yet.
     */
    private void stopTimeBlink(){
        if (mBlinker != null && mCurrentTimeView != null) {
            mBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }


}
