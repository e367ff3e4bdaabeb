/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls. Playback itself runs in a bound AudioService: this screen sends it start-service
 * intents and redraws itself from the local broadcasts it sends back. The playlist is built at
 * once from resource arrays, or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio114164_PlaylistManager, whose broadcasts swap in the new list and pass it to the service
 * through synchronizePlaylist. A second bound AudioCacheService keeps downloaded copies, and
 * CacheSyncTask brings each track's cache state in line with the files and the player. Services
 * are bound and receivers registered in onStart and released in onStop, so the service fields can
 * be null outside that window.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.Manifest;
import android.app.Activity;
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

import com.dalvitix.dev3.englishaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev3.englishaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev3.englishaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles multiple audio tracks
 */
public class Audio114164 extends AndromoActivity 
		implements
			View.OnClickListener,
			PlaylistAdapter.TrackClickListener,
			PlaylistAdapter.TrackMenuListener,
            ContextMenuHelper.ContextMenuListener,
            ContextMenuHelper.ContextItemCallback
{
    private static boolean playerEnabled = true;
    
    /**
     * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
     * key "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    
    // Toolbar colors
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * and restored across recreation, and several paths compare it with the no_track string to
     * tell whether a real title is on screen.
     */
    private String statusText;
    
    /**
     * Process-local broadcast hub. It is set in onCreate before onStart uses it to register the
     * three receivers, and onStop uses it to unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart creates and
     * registers a receiver only while its field is null, and onStop unregisters it and nulls the
     * field, so a restart never registers it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Turns the player service's broadcasts (state, position, now-playing text, track change,
     * error) into changes to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Returns early unless the service holds a playlist that isSameAs this screen's. That
            // drops every broadcast while the service is unbound or playing another list, so
            // another screen's track never paints these controls.
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws on null or on any other name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped can arrive after onStop has nulled seekBar, so the view is looked up
                    // again before the progress is reset to the start.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clears the title only when a real title is on screen; when the no_track
                        // text is showing it stays, so a stop never leaves the line blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While the next track is being prepared, the pause button already shows and
                    // the time resets to 0:00, so the controls look as if playback has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the current-time text blink until the state moves
                        // to Playing, Stopped or Preparing, each of which calls stopBlinking.
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                 
                // Rows are redrawn on every state change so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop until updatePlaybackUi or a Stopped broadcast looks
                // it up again; position updates in between are skipped. The position uses the same
                // units as the bar's max, which updatePlaybackUi sets from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackMetadata = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no_track string.
                if (trackMetadata == null || trackMetadata.length() == 0) {
                    trackMetadata = getString(R.string.no_track);
                } else {
                    // While the service is stopped and a real title was showing, a new title is
                    // blanked, matching what the Stopped case did to the line.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackMetadata = "";
                    }
                }
                setTrackTitle(trackMetadata);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // The error message takes over the title line; a broadcast without a message
                // leaves the line as it was.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Registered in onStart for the ringtone service's two result actions, alongside the other
     * receivers.
     */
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
     * Reacts to the playlist manager. A loaded or expanded list replaces this screen's playlist
     * and is passed to the service, a missing saved list triggers an expansion, and expansion
     * errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced: the service takes the new list only when
                // it has none or holds the old one. A service busy with another screen's list
                // keeps it.
                boolean play = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                                
                // The modes come from saved preferences and overwrite the ones stored with the
                // loaded list, so a reload never changes the user's shuffle or repeat choice.
                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getPlayOrder();
                Playlist loaded = Audio114164_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    // synchronizePlaylist keeps the service's current track when it already holds
                    // this list. The playlist is then written back through the manager so the file
                    // carries the current modes.
                    synchronizePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlayOrder());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistToFile();
                    
                    if (play) {
                        audioService.setPlaylist(playlist);
                        // The start position is reset whenever the service is given a list from
                        // here, so playback of the new list starts at 0.
                        audioService.startPosition = 0;
                    }                   
                    updatePlaybackUi();
                    
                    // Make the current time view blink if it was paused
                    if (audioService != null) {
                        // After a reload, a track of this list left paused makes the current time
                        // blink again, just as onServiceConnected does.
                        if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
                
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so it is built again from the resource arrays by
                // an expansion request.
                requestPlaylistExpand();
                
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for the save: requestPlaylistExpand sets
                // SAVE_AFTER_EXPANDING, so the manager writes the file itself.
                boolean play = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                
                RepeatMode rm = getRepeatMode();
                ShuffleMode sm = getPlayOrder();
                Playlist expanded = Audio114164_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    synchronizePlaylist(playlist);                    
                    refreshPlaylistView();
                    updateShuffleIcon(getPlayOrder());
                    updateRepeatIcon(getRepeatMode());
                    
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                } 
                // Stopped even when the manager returns no playlist, so the spinner never keeps
                // running after an expansion has ended.
                stopRefreshAnimation();
                
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.ERROR".equals(action)) {
                String psString = intent.getStringExtra(
                    "com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (psString != null) {
                    // Enum.valueOf throws if the STATUS extra is not the name of a PlaylistStatus
                    // constant.
                    PlaylistStatus ps = PlaylistStatus.valueOf(psString);
                    switch (ps) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion starts the refresh animation, so only an expansion
                            // error has one to stop.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // AudioCacheService
    private boolean cacheBound;
    /**
     * Set once cacheConnection connects. The context menu and CacheSyncTask fall back to
     * start-service intents or skip work while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * At most one scan is kept: startPlaylistCacheTask cancels the previous one before starting
     * another, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    
    // AudioService
    private AudioService audioService;
    /**
     * serviceBound is set once the connection arrives; bindRequested is set as soon as bindService
     * is called. Together they stop onStart from binding twice and tell onStop whether an unbind
     * is owed. Both are reset there.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Wires the freshly bound player service to this screen. It redraws the controls, hands over
     * or adopts the playlist, runs any pending auto-play, and refreshes the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance. Its get() may yield null,
            // which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            
            // Update UI
            updatePlaybackUi();
            
            // Make the current time view blink if it was paused
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            
            // When the service holds no tracks, this screen's list becomes its list without
            // auto-resume, so binding alone never starts sound.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Load the playlist into the service
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist != null) {
                    // Use the service's playlist so the current track is kept
                    if (playlist.isSameAs(servicePlaylist)) {
                        // When the service already plays this same list, its object is adopted, so
                        // the current index and state shown here are the service's. The adapter is
                        // pointed at that object too.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        
                        // Update the UI
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // autoPlayTrack comes from the launching intent. It plays only if the service is
                // stopped, or paused on a different list; a list already playing, or paused here,
                // is left alone. Both flags are cleared so a rebind never replays it.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
                
            }
            
            // Update the play order icon
            updateShuffleIcon(getPlayOrder());
            
            // Update the repeat mode icon
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Connects the cache service, points it at the cache file, merges in this screen's cache file,
     * then starts the playlist scan.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            
            // Set caching index and file
            audioCacheService.selectCache("audio_cache.dat");
            // The cache is selected and merged before startPlaylistCacheTask runs, so the scan
            // reads entries from the cache just set up.
            audioCacheService.loadForMerge("Audio114164_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache service is gone, so the track-info holder is dropped with it.
            serviceHolder = null;
        }
    };
    
    // Pending values for Write permission
    private int pendingRingtoneType = -1;
    /**
     * -1 means nothing is pending. The two values are stored before a write-settings or storage
     * prompt, read when the prompt's result returns, and reset on every outcome, including a
     * refusal.
     */
    private int pendingTrackPosition = -1;
    
    // Track Info
    int selectedTrackIndex = -1;
    /**
     * The track-info dialog's scroll offset, read from the live dialog in onSaveInstanceState and
     * applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. It is saved and restored with the instance so a
     * recreated screen can refill the dialog without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, 
           trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while progress dialog 3 is up and is saved
     * as a Parcelable, so onCreate can tell that a fetch was interrupted.
     */
    AudioItem pendingItem;
    private TrackInfoLoader serviceHolder;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared in showTrackInfo.
     */
    TrackInfoTask infoLoadTask;
    /**
     * A stream URL equal to this value is not fetched again. Declared volatile so a write from any
     * thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    
    /**
     * Inflated in onCreateDialog for dialog 2 and null until then. onPrepareDialog and
     * onSaveInstanceState reach the dialog's views through it.
     */
    private View trackInfoView;
    
    // Set to true when the playlist is expandable
    private boolean playlistExpandable;
    
    /**
     * When true, track 0 starts once both the service and the playlist are ready. onCreate clears
     * it, and the auto-play paths clear it after one use.
     */
    private boolean autoPlayFirst;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    
    // List controls
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row for savePlaybackState and restores the scroll position
     * in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. startRefreshAnimation records a
     * request in startProgressWhenReady when there is no item yet.
     */
    private MenuItem refreshMenuItem;
    
    // View holders
    private ImageButton playButton;
    /**
     * Views looked up on first use. trackTitleView and seekBar are nulled in onStop, and
     * trackTitleView also in playTrack, so the next update finds the current view again.
     */
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    
    // State
    private boolean alarmEnabled = false;
    /**
     * The alarm, notification and ringtone flags start false and the share flags true; together
     * they decide which context-menu and action-bar entries appear.
     */
    private boolean blinkVisible = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the track-info dialog is open. It is saved and restored, and onPrepareDialog
     * refills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's list. It can be replaced by the playlist manager's broadcasts or by the
     * service's own object when both are the same playlist.
     */
    private Playlist playlist;
    
    // Operations to perform upon startup
    private int autoPlayTrack = -1;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One toast is reused, so each new status message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast statusToast = null;
    
    /**
     * Records a refresh-animation request made before the menu existed. onCreateOptionsMenu starts
     * the animation once the item is there, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needsRefreshAction;
    
    // GUI related vars
    private int primaryColor = 0xdfffffff;
    /**
     * Default ARGB tint until applyThemeColors replaces it. primaryColor tints active controls;
     * secondaryColor tints shuffle and repeat while they are off.
     */
    private int secondaryColor = 0xdfffffff;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio114164_activity_title);
    }
    
    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    
    @Override
    public final String[] getActivityClasses() {
    	// The class list comes from a string-array resource rather than code.
    	return getResources().getStringArray(R.array.activity_000_classes);
	}
    
    @Override
    protected final boolean isRootActivity() {
        // This screen is never the app's root activity.
        return false;
    }

    /**
     * Handler() binds to the looper of the thread that builds the activity, the main thread, so
     * anything posted to it runs with the views.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation is recorded in onCreate.
     */
    private int displayRotation = -1;
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A white toolbar color leaves the controls' background as it is; any other color is applied
     * to it. The text color then goes to applyThemeColors, which treats white as "take it from the
     * theme".
     */
    @Override
    protected final void applyColors(final int toolbarColor, final int toolbarTextColor) {
        if (toolbarColor != Color.WHITE) {
            controlsBackgroundColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarTextColor);
    }

    /**
     * Builds the controls and list, restores saved state, and chooses how the playlist is
     * produced. An expandable list is loaded through the manager; a static list is built at once
     * from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio114164_activity_title);
        
        // music_controls is a ViewStub in the layout, filled with the controls layout. With the
        // inflated id set to NO_ID, the inflated view keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialize view references after inflation
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // All control buttons share this activity as listener; onClick tells them apart by view
        // id.
        if (playButton != null) playButton.setOnClickListener(this);
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) ib.setOnClickListener(this);
        
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) ib.setOnClickListener(this);
        
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) ib.setOnClickListener(this);
        
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ib != null) ib.setOnClickListener(this);
        
        // This class uses a RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);        
        
        boolean dialogClosed = false;
        
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match the ones written in onSaveInstanceState, or the values come
            // back as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means the info fetch was interrupted. dialogClosed then makes
            // the playlist load below pass a max age of 0.
            if (pendingItem != null) {
                dialogClosed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title line shows the restored text at once instead of waiting for the service.
            if (statusText != null) setTrackTitle(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent asks for no track; otherwise the index is played once the service
            // and playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;            
        
        // Not being managed in the Service
        if (!Audio114164_PlaylistManager.isLoadingOrExpanding(this)) {
            // This branch runs only when the manager is not already loading or expanding for this
            // screen. Otherwise the manager's broadcast delivers the list and nothing is started
            // here.
            playlistExpandable = Playlist.isExpandable(this, 
                R.array.Audio114164_track_types, R.array.Audio114164_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                long duration;
                // The max age passed on as MAX_AGE_MILLISECS is 86400000 ms, which is 24 hours
                // (86400000 / 1000 / 3600). It is 0 when the track-info dialog or its progress
                // dialog is being restored.
                if (showingTrackInfo || dialogClosed) {
                    duration = 0;
                } else {
                    duration = 86400000;
                }
                loadPlaylist(duration);
            } else {
                // Static playlist - can be created immediately
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio114164/playlist_254216_214224_114164";
                Playlist.PlaylistExpander pb = builder.addTracks(this, 
                    R.array.Audio114164_track_files, R.array.Audio114164_track_titles, R.array.Audio114164_track_descriptions, R.array.Audio114164_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.shuffleMode = getPlayOrder();
                pb.repeatMode = getRepeatMode();
                pb.id = getClass().getName();
                playlist = pb.build();
                
                refreshPlaylistView();
            }
            
        } else {
            // On a fresh start with the manager busy, expandability is computed here; after
            // recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio114164_track_types, R.array.Audio114164_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio114164_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows the spinner. If the menu is not built yet,
                // startRefreshAnimation defers it through startProgressWhenReady.
                startRefreshAnimation();
            }
        }
        // Volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Volume keys now adjust the music stream. The ad is then loaded into the content ad
        // layout.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        
        // Handles colors for sound indicators and text
        applyThemeColors(-1);
    }
    
    // Handles colors for sound indicators and text
    private void applyThemeColors(final int themeColor) {
        // Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so the applyThemeColors(-1) call in
        // onCreate takes this branch. It reads the text color of the toolbar theme if the theme
        // names one, and otherwise keeps the current primaryColor.
        if (themeColor == Color.WHITE) {
            // Take the color from the theme's toolbar theme, if any
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context currentTheme = ThemeUtils.getThemedContext(this, attr);
                primaryColor = ThemeUtils.getTextColor(currentTheme);
            }
        } else {
            primaryColor = themeColor;
        }
        
        // secondaryColor equals primaryColor unless the toolbar theme supplies an inactive variant
        // of it.
        secondaryColor = primaryColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context currentTheme = ThemeUtils.getThemedContext(this, attr);
            secondaryColor = ThemeUtils.getInactiveColor(currentTheme, primaryColor);
        }
        
        // Play, pause, previous, next and both time and title texts get the primary color. Shuffle
        // and repeat get the secondary one, which updateShuffleIcon and updateRepeatIcon later
        // override according to the mode.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }
    
    /**
     * Always returns "audio_event", from "audio" plus "_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the play mode, binds the player service once, starts and binds the cache service,
     * registers the three receivers, and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playbackSource = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind the AudioService
        if (!serviceBound && !bindRequested) {
            // The START action with player type 0 is what the service is bound with;
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindRequested = true;
            Intent intent = new Intent(
                    "com.dalvitix.dev3.englishaudiobible.audio.action.START", 
                    null, 
                    this, 
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // Unlike the player binding there is no guard here: each onStart binds and each onStop
        // unbinds, so the two calls must stay paired.
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        
        // Broadcast Receiver
        if (audioReceiver == null) {
            // Only these five actions reach AudioServiceReceiver; a new action handled there must
            // also be added to this filter.
            IntentFilter filter = new IntentFilter();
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

        // SetRingtone Service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist Manager Service
        if (playlistReceiver == null) {
            // These five actions reach PlaylistManagerReceiver; a manager action missing here goes
            // unseen.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // The service is usually not bound yet, so this shows the not-playing state;
        // onServiceConnected repeats it once the service arrives.
        updatePlaybackUi();
    }
	
    /**
     * Only an expandable list is re-read on restart. An EXPANDED status asks for a fresh
     * expansion, a SAVED one reloads the file with a 24-hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
        // If the playlist is saved then reload it
        // If the playlist is being expanded then request it
    	if (playlistExpandable) {
    		AdManager.refresh();
            PlaylistStatus ps = Audio114164_PlaylistManager.readStatus(this);
    		if (ps == PlaylistStatus.EXPANDED) {
    			requestPlaylistExpand();
    		} else if (ps == PlaylistStatus.SAVED) {
    			final long duration = 86400000;
    			loadPlaylist(duration);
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
     * The scroll position and the playlist's state and index are saved on every pause, so
     * refreshPlaylistView can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Saves the playlist, cancels the cache scan, unbinds both services, unregisters the receivers
     * and drops view references, in that order.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is itself saving or expanding, so a second write
        // is not started alongside it.
        if (playlistExpandable && !Audio114164_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        
        // The scan reads this activity's fields from a background thread, so it is cancelled
        // before the services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbind the AudioService
        if (serviceBound || bindRequested) {
            // Also unbinds when the bind was requested but never connected, since bindService was
            // still called.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unconditional because onStart binds the cache service on every start.
        unbindService(cacheConnection);
        cacheBound = false;
        
        // Unregister activity receivers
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
        
        // Clear view references
        trackTitleView = null;
        // Nulled so the next update looks the views up again instead of touching views from before
        // the stop.
        seekBar = null;
        
        // A spinner left running would otherwise still show when the screen returns.
        stopRefreshAnimation();
    }
    
    /**
     * Cancels a running info fetch before the activity goes, drops the pending item and the
     * service, and stops the blink timer.
     */
    @Override
    protected void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being handed over for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }
    
    /**
     * Saves the track-info and refresh state under the keys onCreate reads back. pendingItem is
     * stored only when a fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        if (pendingItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingItem);
        }
        icicle.putString("LastBad7Html", lastBadHtml);
        
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needsRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    /**
     * Sets the manager's current playlist to an empty list with this screen's path, modes and id,
     * then starts an EXPAND request naming the four resource arrays and the file. The manager
     * fills the list from them and saves it afterwards.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio114164_PlaylistManager.class);
        
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio114164/playlist_254216_214224_114164";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        // Must come before startService: the intent carries only resource ids and a file name, so
        // the manager takes the target list from this static holder.
        Audio114164_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio114164_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio114164_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio114164_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio114164_track_types);
        
        // Start the Playlist service
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114164_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();     
    }    

    /**
     * Binds the list to the adapter, rescans the cache, scrolls to the saved row, and runs any
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        
        // Update the song list
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter is created once, with this activity as its three listeners; later calls only
        // swap in the current playlist.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio114164);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Restore the saved list position
        startPlaylistCacheTask();
        // listIndex is written by savePlaybackState in the same activity-private preferences; 0
        // scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Auto-play needs both the list and the service, so it runs here or in onServiceConnected,
        // whichever comes second. autoPlayTrack is cleared once used; the final return leaves
        // autoPlayFirst alone when neither flag is set.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // If the service is loading or it is paused and this is a new playlist then start playing it
                if (   audioService.isStopped()                
                    || (audioService.isPaused() && !samePlaylist)
                    ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (   audioService.isStopped()                
                    || (audioService.isPaused() && !samePlaylist)
                    ) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }
    
    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClicked(final int index) {
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEventName();
        getString(R.string.Audio114164_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio114164");
    }
    
    /**
     * Moves this list to trackIndex, gives the list to the service and sends the play action with
     * that index. The adapter must already be set; with no item or no service only the list's
     * index moves.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), 
                    null, 
                    this, 
                    audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Nulled so the next setTrackTitle looks up the title view again.
            trackTitleView = null;
            
            // When the service is not bound yet, the play intent is also used to bind it;
            // onServiceConnected then redraws the controls, so the update below is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }
    
    /**
     * Holds the repeat and play-order choices under REPEAT_MODE and PLAYLIST_MODE. It is a
     * different store from getPreferences, which keeps the scroll row and player state.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Activity.MODE_PRIVATE);
    }
    
    /**
     * Applies the repeat mode to the service, this list and the icon, then stores its name with
     * commit, which writes synchronously. A null or empty message shows no toast, as the
     * options-menu path passes null.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        
        // Save to shared prefs
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        // Show message (if any)
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Saves the specified play order to the playlist and the service's playlist
     * @param playOrder
     */
    private void setPlayOrder(final ShuffleMode playOrder, final String message) {
        // Shuffle re-orders this list as soon as it is chosen; going back to SEQUENTIAL only
        // changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = playOrder;
            if (playOrder == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list gets the same mode and is shuffled separately only when hasSameOrder
        // says it differs from this screen's list.
        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playOrder;
            if (playOrder == ShuffleMode.SHUFFLE) {
                
                // Skipped when hasSameOrder reports the service holds this screen's list, which was
                // shuffled just above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
                
            }
        }
        updateShuffleIcon(playOrder);
        
        // Save to shared prefs
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        
        // Show message (if any)
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Repeat mode from saved preferences, or OFF when nothing is saved. Example: no REPEAT_MODE
     * key gives "OFF", so RepeatMode.OFF. The playlist, then service, fallback applies only when
     * the preferences are null, and valueOf throws on a stored name that is not a constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        
        // First preference is the last state saved in shared preferences
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            // Then the playlist, then the service, then OFF
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same lookup for play order, defaulting to SEQUENTIAL; an unknown stored name makes valueOf
     * throw.
     */
    private ShuffleMode getPlayOrder() {
        ShuffleMode shuffleMode = null;
        
        // First preference is the last state saved in shared preferences
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            // Then the playlist, then the service, then SEQUENTIAL
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Saves the first fully visible row, the playlist's playback state name and its current index.
     * With no fully visible row, NO_POSITION (-1) is stored as 0, the top.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * Indicates whether the service is using this activity's playlist
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a list that isSameAs this one, whether playing, paused
        // or stopped; false while unbound or with no list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    
    // Hands the new playlist to the service, keeping the service's current track when it is the same playlist
    private void synchronizePlaylist(final Playlist newPlaylist) {
        // Both callers set `playlist` to newPlaylist first, so matches compares the service's list
        // with the new one. A matching list keeps the new list's own index. A different playlist
        // returns without handing it over. The same playlist with other contents has its current
        // track found again.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when the item at it is the service's current
                    // item. Otherwise the current item is searched in the new list, first by item,
                    // then by URI. Example: current item moved from index 3 to 5 gives 5 from
                    // indexOf.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, then replaces the service's
                // list with the start position reset.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Builds a track's context menu. The item id of every entry is the track index i, and the
     * group id says which action it is: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. A
     * null item still gets the other entries, under a generic header.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isGsmPhone is true on any device with a phone radio, or when no TelephonyManager is
            // available.
            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The cache and playback entries come from PlaylistAdapter.addCacheMenuItems, which is
            // told whether this row is the track the service is currently on.
            PlaylistAdapter.addCacheMenuItems(menu, i, item, audioCacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(i));
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }    

	/**
	 * Dispatches a context-menu choice by group id; the item id is the track index set in
	 * onCreateTrackContextMenu. An id of -1 and unknown groups go to the superclass; everything
	 * else handled here returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
      final int i = item.getItemId();
      if (i == -1) {
          return super.onContextItemSelected(item);
      }
	  // Track info: the item becomes pendingItem and progress dialog 3 is shown; onPrepareDialog
	  // for that dialog starts the actual fetch.
	  if (item.getGroupId() == 6) {
	      // View Track Info context menu
		  if (playlist != null) {
		      AudioItem ai = playlist.getItem(i);
		      if (ai != null) {
		          ai.type.isLiveStream();
		          pendingItem = ai;
		          showDialog(3);
		      }
		  }
		  return true;
	  }
	  switch (item.getGroupId()) {
	  // Ring tone
      case 1:
          // The write-settings check comes first. When it is already allowed, the storage step
          // runs directly; otherwise the system settings screen is shown, and onActivityResult
          // continues to the storage step. The numbers 1, 2 and 3 are carried through as the
          // pending type.
          if (ringtoneEnabled) {
              if (canWriteSettings()) {
                  requestStoragePermission(1, i);
              } else {
                  requestWriteSettingsPermission(1, i);
              }
          }               
          break;
      // Notification sound
      case 2:
          if (notificationEnabled) {
              if (canWriteSettings()) {
                  requestStoragePermission(2, i);
              } else {
                  requestWriteSettingsPermission(2, i);
              }
          }
          break;
      // Alarm sound
      case 3:
          if (alarmEnabled) {
              if (canWriteSettings()) {
                  requestStoragePermission(3, i);
              } else {
                  requestWriteSettingsPermission(3, i);
              }
          }
          break;
      // Share track
      case 4:
          // Share text comes from buildShareText. If that is empty, the label for
          // selectedTrackIndex is used, wrapped in the listening_to string.
          if (shareEnabled) {
              Intent intent = null;
              if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(i);
                  if (audioItem != null) {
                      String shareText = buildShareText(audioItem);
                      if (shareText.length() == 0) {
                          shareText = getString(R.string.listening_to, 
                                  TrackLabels.getLabel(this, selectedTrackIndex));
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
              if (intent != null) {
                  startActivity(intent);
              }
          }
          break;
      // Download and play (only for remote, non-stream sources)
      case 11:
          // Download then play: allowed only for remote tracks that are not live streams. The
          // cache service is handed a PendingIntent that starts playback of this track when the
          // download ends.
          if (playlist != null) {
              AudioItem audioItem = playlist.getItem(i);
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                  // Each download gets its own request code here and for the playlist-load intent
                  // below. PendingIntent.getService without FLAG_UPDATE_CURRENT hands back an existing matching
                  // PendingIntent with its old extras. Distinct codes keep every queued download's
                  // track index and title.
                  int rc = RequestCodes.next();
                  
                  // The list and title are captured now, because the intent is built for a
                  // download that finishes later.
                  Playlist p = playlist;
                  String title = audioItem.title;
                  
                  // Intent the service runs once the download is done
                  Intent notificationIntent = new Intent(
                      "com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                      null,
                      this,
                      AudioService.class);                
                  // The play intent names the track, player type, playlist id and manager action
                  // prefix, so the service can find this list later without this screen.
                  notificationIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", i);
                  notificationIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                  if (p != null) { notificationIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", p.id); }
                  notificationIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio114164_PlaylistManager.getActionPrefix());

                  // Pass in the title
                  if (title != null && !title.isEmpty()) {
                      notificationIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                  }

                  // Request to load the playlist if it is no longer loaded
                  Intent pendIntent = Audio114164_PlaylistManager.createLoadIntent(this, "Audio114164_playlist.json");
                  // A separate PendingIntent asks the manager to reload the saved list, for when
                  // the playlist is no longer in memory when the download completes.
                  notificationIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), pendIntent, PendingIntent.FLAG_IMMUTABLE));

                  // FLAG_IMMUTABLE stops the receiver from changing the intent's extras.
                  PendingIntent pendingNotificationIntent = PendingIntent.getService(this, rc, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                  if (pendingNotificationIntent != null) {
                      // With the cache service bound, the download is started directly; otherwise
                      // the same request goes out as a DOWNLOAD start-service intent with the
                      // auto-play extras.
                      if (audioCacheService != null) {
                          audioCacheService.startDownload(audioItem.uri, false, true, pendingNotificationIntent);
                      } else {
                          Intent intent = new Intent(
                              "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", 
                              null, 
                              this.getApplicationContext(), 
                              AudioCacheService.class);
                          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                          intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                          intent.putExtra(
                              "com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                              pendingNotificationIntent);
                          startService(intent);
                      }
                      getAnalyticsEventName();
                      getString(R.string.Audio114164_activity_title);
                      Analytics.trackEvent("Audio", "Play", "Audio114164");
                  } else {
                      Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
              }
          }
          break;
      // Download (only for remote, non-stream sources)
      case 12:
          // Plain download with no auto-play, again only for remote tracks that are not live
          // streams.
          if (playlist != null) {
              AudioItem audioItem = playlist.getItem(i);
              if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                      audioCacheService.download(audioItem.uri, false);
                  } else {
                      Intent intent = new Intent(
                          "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", 
                          null, 
                          this.getApplicationContext(), 
                          AudioCacheService.class);
                      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                      startService(intent);
                  }
              }
          }
          break;
      // Cancel download
      case 13:
          // Cancelling needs the bound cache service; there is no intent fallback here.
          if (playlist != null && audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(i);
              if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
              }
          }
          break;
      // Play the selected item
      case 14:
          // Groups 14 and 15 both play the chosen track and log the same event.
          playTrack(i);
          getAnalyticsEventName();
          getString(R.string.Audio114164_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio114164");
          break;
      case 15:
          playTrack(i);
          getAnalyticsEventName();
          getString(R.string.Audio114164_activity_title);
          Analytics.trackEvent("Audio", "Play", "Audio114164");
          break;
      // Pause
      case 16:
          // Pause and stop act only when this row is the current track of the list the service
          // holds; on any other row they do nothing.
          if (audioService != null && playlist != null) {
              boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
              if (isSameTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  
                  Intent serviceIntent = new Intent(
                      audioService.getPauseAction(), 
                      null, 
                      this, 
                      audioService.getClass());
                  startService(serviceIntent);
              }
          }
          break;
      // Stop
      case 17:
          if (audioService != null && playlist != null) {
              boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
              if (isSameTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  
                  Intent serviceIntent = new Intent(
                      audioService.getStopAction(), 
                      null, 
                      this, 
                      audioService.getClass());
                   startService(serviceIntent);
              }
          }
          break;
      // Restart playback from the beginning
      case 18:
          // Restart: on the service's current track it seeks to 0 and zeroes the cached progress.
          // On any other track it only zeroes the cached progress, which needs the bound cache
          // service. Rows are redrawn only when something was reset.
          if (audioService != null && playlist != null) {
              boolean restarted = false;
              boolean isSameTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
              if (isSameTrack) {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                      audioCacheService.setProgress(playlist.getUri(i), 0);
                  }
                  restarted = true;
              } else if (audioCacheService != null) {      
                  // Reset the cached position of the track
                  audioCacheService.setProgress(playlist.getUri(i), 0);
                  restarted = true;
              }
              
              if (restarted) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                      adapter.notifyDataSetChanged();
                  }
              }
          }
          break;
      // Delete from the cache
      case 19:
          // Deletes the cached copy directly when the cache service is bound, or through a DELETE
          // start-service intent when it is not.
          if (playlist != null) {
              AudioItem audioItem = playlist.getItem(i);
              if (audioItem != null) {
                  if (audioCacheService != null) {
                      audioCacheService.deleteCachedFile(audioItem.uri);
                  } else {
                      Intent intent = new Intent(
                          "com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", 
                          null, 
                          this.getApplicationContext(), 
                          AudioCacheService.class);
                      intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                      startService(intent);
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
     * type 1, 2 or 3 selects ringtone, notification or alarm. When storage writes are already
     * granted the sound is set at once and the pending values cleared. Otherwise the type is also
     * the permission request code, matched in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int type, final int trackPosition) {
        pendingRingtoneType = type;
        pendingTrackPosition = trackPosition;
        
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {        
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case  DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field as request code; it still equals type
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(
                                    Audio114164.this, 
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                    pendingRingtoneType);
                                break;
                            case  DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
            
        } else {
            // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other type
            // sets nothing.
            switch (type) {
                case 1:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant; dismissing
     * by back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) 
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called with the outcome of a storage permission request.
     * @param requestCode The requested sound type.
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types passed to requestPermissions. The pending track
        // chosen earlier is used once the first result is granted.
        switch (requestCode) {
            // Ringtone request
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            // Notification sound request 
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            // Alarm sound request
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
                {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: 
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        // Cleared after every result, including request codes handled by the superclass, so a
        // stale track is never reused.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }
    
    /**
     * Explains why the app needs to change system settings. OK opens the system screen for this
     * package with request code 50; onActivityResult checks the permission again when it returns.
     */
    private void requestWriteSettingsPermission(final int type, final int trackPosition) {
        pendingRingtoneType = type;
        pendingTrackPosition = trackPosition;
        
        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case  DialogInterface.BUTTON_POSITIVE:
                        intent =  new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.dalvitix.dev3.englishaudiobible"));                
                        // The result arrives in onActivityResult under request code 50.
                        startActivityForResult(intent, 50);
                        break;
                    case  DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }    

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result is
     * true; from 6.0 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!canWriteSettings) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }    

    /*
     * Called when the track info has been loaded; shows it in the track info dialog
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        // The fetch is over, so the task and pending item are cleared before the dialog work is
        // posted. The posted work runs on the main thread's queue whichever thread calls this.
        infoLoadTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next info request
                    // creates and prepares it again.
                    removeDialog(3);
                    // Compared by reference, so only the object ShoutcastMetadata.empty() returns
                    // counts as empty.
                    if (result != null && result != ShoutcastMetadata.empty()) {
                        // A non-empty song title joins the track title with two line breaks.
                        // Example: "Track A" and "Live Set" become "Track A", a blank line, then
                        // "Live Set".
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;                            
                        }
                        // Five lines, separated with no trailing separator: online or offline
                        // status (status 0 is offline), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        StringBuilder bldr = new StringBuilder();
                        bldr.append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        bldr.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline);
                        bldr.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline);
                        bldr.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline);
                        bldr.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = bldr.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; the description comes from the item, and the scroll starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    Activity ac = Audio114164.this;
                    // Dialog 2 is filled by onPrepareDialog from the fields set just above.
                    ac.showDialog(2);
                    // Logged as valid when the URL differs from lastBadHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }
    
    /**
     * False for a null URL. Otherwise true unless the URL equals lastBadHtml.
     */
    private boolean isNewHtml(final String url) {
        // With lastBadHtml still null, String.equals(null) is false, so every non-null URL counts
        // as new.
        boolean isNewHtml = false;
        if (url != null) {
            isNewHtml = !url.equals(lastBadHtml);
        }
        return isNewHtml;
    }
        
    // ===========================================================
    // Dialogs
    // ===========================================================
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id here once and reuses it until removeDialog,
        // while onPrepareDialog runs before every showing. Id 2 is track info and id 3 the
        // progress dialog.
        Dialog dialog = null;
        switch(id) {
            case 2:
                {
                    // Create the layout
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The inflated view is kept in trackInfoView so onPrepareDialog and
                    // onSaveInstanceState can reach its children.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);                 
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title);
                    builder.setView(trackInfoView);                    
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface builder, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a recreated screen
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                    });
                    dialog = builder.create();
                }
                break;
            // An indeterminate spinner shown while an info fetch runs.
            case 3:
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                         @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling it stops the fetch, drops the pending item and removes
                            // the dialog, but only when a fetch task exists.
                            if (infoLoadTask != null) {
                                infoLoadTask.cancel(true);
                                infoLoadTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                });
                
                dialog = progDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Dialog 2 is refilled from the saved fields every time it shows. Dialog 3 starts the fetch
     * for pendingItem each time it is prepared, including after recreation restores that item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2:
            // Nothing is refilled unless the info is marked as showing and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            
                // Title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }                   
                }
                
                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether its field has text.
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
    
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
    
                // Shoutcast data
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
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
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured would have no effect.
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            break;
        // Chooses the fetch by item type: a live stream gets its metadata fetched, an asset is
        // read from the APK, and anything else is fetched remotely. Each path ends in
        // showTrackInfo or an error task posted to the handler.
        case 3:
            final AudioItem item = pendingItem;
            // No pending item: a failure task is posted so the progress dialog is dealt with on
            // the main thread, and the error is logged.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio114164TrackInfoFailedTask(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else if (item.type.isLiveStream()) {
                // A stream URL equal to lastBadHtml is not fetched again; empty metadata is shown
                // at once.
                if (isNewHtml(item.uri)) {
                    // pendingItem is set again and the task is recorded in infoLoadTask, so
                    // cancelling the progress dialog can stop it.
                    pendingItem = item;
                    Audio114164TrackDownloadListener metadataCallback = new Audio114164TrackDownloadListener(this, item);
                    MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
                    infoLoadTask = metadataTask;
                    metadataTask.execute(new String[] { item.uri });
                } else {
                    // A URL equal to lastBadHtml is not fetched; the dialog opens at once with the
                    // title and description only.
                    showTrackInfo(item, ShoutcastMetadata.empty());
                }
            } else {
                pendingItem = item;
                
                Audio114164TrackInfoCallback assetCallback = new Audio114164TrackInfoCallback(this, item);
                
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
                    infoLoadTask = assetTask;
                    try {
                        String uri = item.uri;
                        // Assets live under the playlist's folder when it has one. Example: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
                        // leaves the uri as it is.
                        String audioFolder = playlist != null ? playlist.folder : null;  
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            uri = audioFolder + "/" + uri;           
                        }
                        // An asset that cannot be opened throws IOException, which clears the task
                        // and pending item and posts the error task.
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio114164TrackInfoErrorTask(this, item));
                        }
                    }
                } else {
                    // Any other item is fetched from its URI in the background, with the same
                    // callback as the asset path.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(assetCallback);
                    infoLoadTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
            }       
            break;
        }
    }
    
    /**
     * Request code 50 is the system write-settings screen. When writing is now allowed and a
     * request is pending, the storage permission step runs next; otherwise the pending values are
     * dropped. All codes still go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * True when the device reports a phone type other than PHONE_TYPE_NONE, or when there is no
     * TelephonyManager.
     */
    private boolean isGsmPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return(manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Name of the sound type for toast messages. Any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return(getString(R.string.ringtone));
            case RingtoneManager.TYPE_NOTIFICATION:
                return(getString(R.string.notification_sound));
            case RingtoneManager.TYPE_ALARM:
                return(getString(R.string.alarm_sound));
            default:
                throw(new IllegalArgumentException("Invalid type: " + type));
        }        
    }

    /**
     * Sets the selected track as a ringtone, notification sound or alarm sound.
     */
    private void setTrackAsSound(final int index, final int ringtoneType) {
        // Checks, in order: external storage mounted, a playlist, a valid index, an item, not a
        // live stream, and a phone radio for ringtones. Each failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }        
        // Get the selected item
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } else if (!this.isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }        

        // Let the service save the sound
        Intent intent = new Intent(this, SetRingtoneService.class);
        // The SetRingtoneService does the copying. It gets the item, the playlist folder and the
        // type, and reports back through the broadcasts SetRingtoneReceiver is registered for.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
   
    /**
     * Builds "title (album, artist, year)" with only the parts present, plus the URI for remote
     * tracks, wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String metadata = "";
        if (item != null) {
            String title = item.title;
            // An untitled item uses only its URI, and the remote URI is not added a second time.
            if (title == null || title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    metadata = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "T", artist "B", year "Y", no album gives "T (B, Y)"; with no
                // album, artist or year it is just "T".
                if (hasAlbum || hasArtist || hasYear) {
                    metadata = title + " (";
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
                } else {
                    metadata = title;
                }
                if (item.isRemote()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += item.uri;
                }
            }
        }
        // Every path goes through listening_to, so a null item still yields that string with an
        // empty argument.
        metadata = getString(R.string.listening_to, metadata);
        return(metadata);
    }

    // ===========================================================
    // OnClickListener interface methods
    // ===========================================================
        
    /** Handles button clicks from the music controls: play, pause, stop, etc. */
    @Override
    public void onClick(View v) {
        // Handles the control buttons by view id. Play, pause and stop go to the service; previous
        // and next go to the service only when it holds this list. Shuffle toggles and repeat
        // cycles the mode.
        if (v == null) return;
        int id = v.getId();
        
        // Play hands this list to the service and starts it at the list's current index, or at 0
        // when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                
                Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                
                serviceIntent.putExtra(
                    "com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra(
                    "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
                    0);
                startService(serviceIntent);
                
                getAnalyticsEventName();
                getString(R.string.Audio114164_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio114164");
            }
    
        } else if (id == R.id.pause) {
            if (audioService != null) {                
                Intent serviceIntent = new Intent(
                    audioService.getPauseAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                startService(serviceIntent);
            }
            
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                    audioService.getStopAction(), 
                    null, 
                    this, 
                    audioService.getClass());
                startService(serviceIntent);
            }
            
        } else if (id == R.id.prev) {            
            // When the service is on another list or unbound, previous and next only move this
            // list's index and redraw the rows; nothing plays.
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
     
        } else if (id == R.id.indicator_shuffle) {
            // Update the play order
            if (getPlayOrder() == ShuffleMode.SEQUENTIAL) {
                // Any mode other than SEQUENTIAL counts as on, so a click always switches between
                // SEQUENTIAL and SHUFFLE.
                setPlayOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            
        } else if (id == R.id.indicator_repeat) {       
            // Update the repeat mode
            RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // each new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    
    // ===========================================================
    // Options menu
    // ===========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then keeps or removes the share and refresh items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Share menu item in the Action Bar
        if (shareMenuEnabled) {
            // When enabled, share always sits in the action bar with the share icon; otherwise the
            // item is removed.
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
        
        // The refresh item is kept only for expandable lists. An animation request made before the
        // menu existed starts now.
        if (needsRefreshAction) {
            // Get a reference to the Refresh Action menu option and save it
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
                
        // Passes the inflater and menu to the superclass's createOptionsMenu and returns its
        // result.
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        MenuItem subItem;
        
        // Play order submenu
        item = menu.findItem(R.id.shuffle_mode);
        // The play-order and repeat submenus check the entry that matches the current mode each
        // time the menu opens.
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Anything other than SEQUENTIAL checks "shuffle on".
                ShuffleMode playOrder = getPlayOrder();
                int resId = playOrder == ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Repeat mode submenu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
                
        return(super.onPrepareOptionsMenu(menu));
    }
    
    /**
     * Handles the options menu. Handled items set isExhaustedSwitch so the superclass is skipped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isExhaustedSwitch = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                // The repeat entries act only when there is a playlist.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isExhaustedSwitch = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    isExhaustedSwitch = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isExhaustedSwitch = true;
                }
                break;
            case R.id.share:
                String metadata = "";
                // Share prefers the service's now-playing text, skipping the no_track string, and
                // adds the URI of a remote current item. Without a service track it uses this
                // list's current item, and with neither it uses the label for selectedTrackIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        metadata = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (metadata.length() > 0) {
                            metadata += " ";
                        }
                        metadata += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    metadata = buildShareText(playlist.getCurrentItem());
                }
                // If still no metadata then use the label of the selected item
                if (metadata.length() == 0) {
                    metadata = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedTrackIndex));
                }
                // Share the metadata
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, metadata);
                startActivity(shareIntent);
                isExhaustedSwitch = true;
                break;
            // The play-order entries do not set isExhaustedSwitch, so they are also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlayOrder(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(ShuffleMode.SHUFFLE, null);
                break;
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isExhaustedSwitch = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), 
                        null, 
                        this, 
                        audioService.getClass());
                    startService(stopIntent);            
                }
                isExhaustedSwitch = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshPlaylistView can scroll back to it once
                // the expanded list arrives.
                savePlaybackState();
                requestPlaylistExpand();
                getAnalyticsEventName();
                getString(R.string.Audio114164_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio114164");
                Analytics.trackEvent("Audio", "Refresh", null);
                isExhaustedSwitch = true;
                break;
            // Anything not handled here, including unknown ids, goes to
            // super.onOptionsItemSelected.
            default:
                break;
        }
        // Unhandled items go to the superclass
        return (isExhaustedSwitch || super.onOptionsItemSelected(item));
    }
    
    // ===========================================================
    // Refresh animation
    // ===========================================================    

    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is recorded and onCreateOptionsMenu starts the
        // animation later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the spinner if there is one and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    // ===========================================================
    // Private methods
    // ===========================================================
    
    /** Updates the music controls from the state of the AudioService */
    private void updatePlaybackUi()
    {
        // Looks up the seek bar on every call, since onStop nulls it. Without a seek bar nothing
        // is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // not playing this playlist
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            // When unbound, or when the service holds another list, the controls reset to 0:00,
            // the play button and the no_track title.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }  
            return;
        }
        // is playing this playlist
        seekBar.setEnabled(true);
        
        // The bar's max is the track duration, and position and time share its units.
        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // A title is taken from the service only when no real title is on screen, so a newer
            // title from a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());                 
            }
            // Both position and duration use -1 when unknown; -1 is shown as 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Starts the once-per-second updater while playing; it stops itself once playback
                // stops.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on each call. Only user drags seek, and only when the service
        // holds this list; the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    // is playing this playlist
                    if (isCurrentPlaylistPlaying()) {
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
        // The play and pause buttons follow the service's playing state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the playlist manager to load the saved playlist
     */
    private void loadPlaylist(final long maxCacheAgeMillis) {
        // Asks the manager to load the saved file, or not to if it is older than
        // maxCacheAgeMillis. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
            "com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.LOAD", null, this, Audio114164_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114164_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
        startService(intent);
    }
    
    /**
     * The manager's current playlist is set before the SAVE request, because the intent names only
     * the file to write.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio114164.PlaylistManager.action.SAVE", null, this, Audio114164_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio114164_playlist.json");
        Audio114164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void updatePlayPauseButtons(final boolean isPlaying) {
        
        // Pause shows only when the service is playing this list. Example: playing another
        // screen's list, isPlaying true but the playlist check false, so play shows.
        boolean isPlayingCurrentPlaylist = isPlaying && isCurrentPlaylistPlaying();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other mode
     * reset the drawable and use the secondary tint.
     */
    private void updateShuffleIcon(final ShuffleMode playOrder) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        switch (playOrder) {
            case SEQUENTIAL:
                // Shuffle is off
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                // Shuffle is on
                button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }
    
    private void updateRepeatIcon(final RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) return;
        
            // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS uses the plain repeat
            // drawable; the second setColorFilter replaces the first, so it ends up tinted with
            // primaryColor.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
    }
    
    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        // Created once with an empty text; each later message replaces that toast's text and shows
        // it again.
        if (statusToast == null) {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(message);
            statusToast.show();
        }
    }
    
    /**
     * Moves the bar and time once a second and reposts itself only while the service is playing.
     * It stops when the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                // ProgressBar clamps progress to its range, so -1 shows as 0.
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    
    /**
     * Looks the view up on first use and does nothing while it is missing.
     */
    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) { 
            currentTimeView.setText(value);
        }
    }
    
    private void setTrackTitle(final String value) {
        // The text is recorded before the view check, so statusText stays right for saved state
        // and the no_track comparisons even when the view is missing.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }
    
    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(
        new Runnable() {
            // Each tick flips the current time's visibility. blinkVisible starts false, so the
            // first tick hides the text and the second shows it again.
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
     * Stops the timer and makes the time visible again, but only once the time view has been
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // Whether the cached file for the given key exists on storage
    private boolean isCachedFilePresent(String path) {
        // False for a null or empty key or an unbound cache service; otherwise the path comes from
        // getPath and a file must exist there.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }
    
    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================
    
    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        // Called when the cache service connects and after each list refresh. Without a bound
        // cache service nothing starts, and the connection callback starts a scan later.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute. The scan reads the playlist and services through it from a
         * background thread.
         */
        Audio114164 activity;

        /**
         * Runs on the main thread, and only redraws the rows when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a background thread and returns a Boolean saying whether any entry changed. With
         * no playlist or no cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageReady holds CacheSettings.isCacheEnabled(), and canDownload holds
                // isAutoDownloadEnabled(). A cached entry counts only when storageReady is true
                // and its file exists.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the comparison item is
                    // AudioItem.empty(), and isCurrentPlaylist being false already keeps the
                    // player-state branch below from running.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            // Only tracks with a cache entry are reconciled. Example: an entry
                            // marked cached whose file was deleted is set not-in-cache, changed
                            // becomes true, and the rows redraw.
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked cached becomes cached when
                                    // its file exists, or goes back to NONE when it does not.
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // QUEUED entries start downloading when auto-download is on, for
                                // remote tracks that are not live streams. PLAYING or STREAMING
                                // entries that are not the service's current track become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped player leaves the entry as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached flags are reconciled; playback
                    // states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry whose file is present is skipped, and so is an
                                // uncached entry that is not DOWNLOADED; only the corrected
                                // entries set changed.
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
