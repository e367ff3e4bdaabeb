package com.dalvitix.dev3.englishaudiobible;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity for viewing a single podcast episode, playing podcast in background as a playlist
 */
public class Podcast18301_Episode extends AndromoActivity {

    /** Is track downloading allowed? */
    private static boolean downloadAllowed = false;

    /** Helper class */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set when bindService is called and cleared only in onStop after an unbind. Together with
     * audioServiceBound, it keeps onStart from binding a second time while the first connection is
     * still pending.
     */
    private boolean audioBindRequested;

    /** The services being used to help play and download audio */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /** The podcast ID for this screen */
    int podcastId = -1;

    /** The index of the track being shown */
    private int trackIndex = -1;

    /** Progress bar showing current download progress */
    private ProgressBar downloadProgressBar;

    /** Used to update the seekbar's progress while playing audio */
    private SeekBar seekBar;

    /** Connect the service */
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;

    /** Is the podcast service bound? */
    private boolean audioServiceBound;

    /** Connect the cache service for file lookups */
    private boolean cacheServiceStarted;
    /**
     * Bound is set in onServiceConnected, while started is set as soon as startService and
     * bindService are requested. onStop clears both.
     */
    private boolean cacheServiceBound;

    /** Broadcast manager to start and stop broadcast receivers */
    private LocalBroadcastManager broadcastManager;

    /** Store a broadcast receiver to receive updates from the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** Store a broadcast receiver to receive broadcasts from the file downloader service */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Store a broadcast receiver to receive broadcasts from the cache service */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Options menu items */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /** Show the share action? */
    private boolean showShareAction = true;

    /** Mode used to play back this episode if user just presses play. Defaults to streaming, but is
     * read from the preferences in onStart */
    private PlayerType playMode = PlayerType.STREAM;

    /** Handler used to post delayed status updates */
    private final Handler handler = new Handler();

    /** The playlist we're controlling */
    private Playlist playlist;

    /** The color of the text, which we detect from the current theme */
    private int themeColor = 0xdfffffff; // default color value

    /** The color for the header detected from the action bar's theme */
    private int headerColor;

    /** Click listeners */
    private Podcast18301_Episode.PlayClickListener playClickListener = new Podcast18301_Episode.PlayClickListener();
    private Podcast18301_Episode.PauseClickListener pauseClickListener = new Podcast18301_Episode.PauseClickListener();
    private ImageButton playButton, pauseButton;
    private View buttonsView;

    /** Text views */
    private TextView statusText, currentTimeText, totalTimeText;

    /** Timer to blink the current-time text view when paused */
    private BlinkTimer blinkTask;

    /** Is the time text visible? */
    private boolean timeVisible;

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast18301_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the screen title
        setActivityTitle(R.string.Podcast18301_activity_title);

        // Inflate music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID, the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up the buttons to their click listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing the buttons opens the context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get podcast ID
        if (podcastId == -1) {
            // -1 means not looked up yet, so the ID is resolved once per instance.
            podcastId = TrackLabels.getId(this, "com.dalvitix.dev3.englishaudiobible.Podcast18301");
        }

        if (savedInstanceState != null) {
            // If we're restoring state at a particular setting, restore the original setting
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Get the playlist and track position from the intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18301_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }

        // Create the blink timer
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each tick flips visibility: a tick with timeVisible true shows the text, and the
                // next one hides it.
                if (currentTimeText != null) {
                    if (timeVisible) {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeText.setVisibility(View.INVISIBLE);
                    }
                    timeVisible = !timeVisible;
                }
            }
        });

        // Try to display ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Hint to use the media stream (instead of ring)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Gather UI theme colors
        applyThemeColor(-1); // default text color
    }

    /**
     * Apply a theme color to this screen
     * @param color The color, or -1 to detect it from the theme
     */
    private void applyThemeColor(int color) {

        // Gather UI theme colors
        if (color == -1) {
            // Resolve the theme color
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // 0 means the theme attribute did not resolve, and themeColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour.
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the theme color to our text views
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        // This local statusText hides the field of the same name inside this method.
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(themeColor);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    @Override
    protected final void applyColors(int bgColor, int textColor) {
        // -1 means keep the current header colours. -1 is also opaque white (0xFFFFFFFF), so white
        // cannot be set through bgColor; the same holds for textColor passed on to
        // applyThemeColor.
        if (bgColor != -1) {
            headerColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(headerColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(headerColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the playlist and track position from the intent
        if (playlist == null) {
            // The playlist comes from the playlist manager only when none is set yet, so one
            // adopted from the service is kept.
            playlist = Podcast18301_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored or already loaded index wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Get the player mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!audioServiceBound && !audioBindRequested) {
            if (audioServiceConnection == null) {
                audioServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        ServiceBinder binder = (ServiceBinder) iBinder;
                        audioService = (AudioService) binder.serviceRef.get();
                        // If the binder's service reference is gone, audioServiceBound stays false
                        // and the screen has no service.
                        if (audioService == null) {
                            return;
                        }
                        audioServiceBound = true;

                        // Make sure the UI is updated with the current position
                        refreshPlaybackUi();

                        if (playlist != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            // A service playlist with no items counts as no playlist, and this
                            // screen's playlist replaces it.
                            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                                if (playlist.isSameAs(currentPlaylist)) {
                                    // This is the same playlist that's playing, so just update the reference
                                    playlist = currentPlaylist;
                                } else if (currentPlaylist.playbackState == AudioService.PlaybackState.Preparing || currentPlaylist.playbackState == AudioService.PlaybackState.Playing || currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                                    // Some other playlist is playing that we won't affect
                                } else {
                                    // The other playlist isn't playing, so hand our playlist to the audio service
                                    audioService.setPlaylist(playlist);
                                    // The same player type value goes with every PLAY intent and
                                    // is required by the STATE_CHANGED receiver, so all of these
                                    // uses must stay equal.
                                    audioService.playerType = 2;
                                }
                            } else {
                                // The service has no playlist yet, so set it to what we already have
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }

                            invalidateOptionsMenu();

                            // Did user pause on this track? If so, turn on the blink timer
                            if (audioService != null &&
                                    playlist.getCurrentIndex() == trackIndex &&
                                    audioService.getState() == AudioService.PlaybackState.Paused) {
                                // Blink only when paused on the track shown here and the
                                // playlist's current item is the same item the service holds.
                                AudioItem currentTrack = playlist.getCurrentItem();
                                if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem())) {
                                    pauseTimeBlink();
                                }
                            }

                        } else {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            // With no playlist of its own, the screen adopts the service's
                            // playlist only if it has items, uses the same player type and was
                            // opened from this screen, matched by class name or activity key.
                            if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.playerType == 2) {
                                // There is a playlist open currently, so let's check if we can use it
                                String className = Podcast18301_Episode.this.getClass().getName();
                                if (className.equals(currentPlaylist.id) || className.contains(currentPlaylist.id)) {
                                    // This is the same screen, so we can use the playlist
                                    playlist = currentPlaylist;
                                    loadTrack(playlist.getCurrentIndex());
                                }

                            }
                        }

                    }
                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        audioServiceBound = false;
                        audioService = null;
                    }
                };
            }
            audioBindRequested = true;
            // This only binds; startPlayback starts the service when something is played.
            // BIND_AUTO_CREATE creates the service for the binding if it is not running.
            Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, getApplicationContext(), AudioService.class);
            // This player type must match the value set on the service and the one the
            // STATE_CHANGED receiver accepts.
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the audio cache service
        if (!cacheServiceBound && !cacheServiceStarted) {
            if (cacheServiceConnection == null) {
                cacheServiceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                        ServiceBinder binder = (ServiceBinder) iBinder;
                        audioCacheService = (AudioCacheService) binder.serviceRef.get();
                        // Bound is set even when the service reference is gone, so onStop still
                        // unbinds.
                        cacheServiceBound = true;
                        if (audioCacheService != null) {

                            // Set the cache files to use
                            audioCacheService.selectCache("audio_cache.dat");
                            audioCacheService.loadForMerge("Podcast18301_cache.dat");

                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    refreshStatus(item.uri);
                                    boolean gotSeekPosition = false;
                                    if (audioService != null) {
                                        Playlist currentPlaylist = audioService.getPlaylist();
                                        boolean isPlaylistPlaying = playlist.isSameAs(currentPlaylist);
                                        // A live position from the service on this track wins; the
                                        // cached position is read only otherwise.
                                        gotSeekPosition = isPlaylistPlaying && audioService.getPlaylist().getCurrentIndex() == trackIndex;
                                    }
                                    if (!gotSeekPosition) {
                                        // Get the last known seek position from the cache
                                        refreshProgress(item.uri);
                                    }
                                }
                                updateMenuItems();
                            }
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {
                        cacheServiceBound = false;
                        audioCacheService = null;
                    }
                };
            }
            cacheServiceStarted = true;
            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding it means the unbind in onStop does not end
            // it. BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            // Already bound; set the cache files again
            if (audioCacheService != null) {
                // The cache file names are set on each onStart while bound, not only on the first
                // connect.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadForMerge("Podcast18301_cache.dat");
            }
        }

        // Create a filter for audio service receiver
        if (audioServiceReceiver == null) {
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

        // Create a filter for file downloader receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Create a filter for cache service receiver
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Update the UI with the current state
        refreshPlaybackUi();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {

            // Set the intent so any calls to getIntent() will return this new one
            setIntent(intent);

            // Get the playlist and track position from the new intent
            Playlist currentPlaylist = Podcast18301_PlaylistManager.getCurrentPlaylist();
            // The current playlist is kept when the manager has none.
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache state
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Clearing cacheServiceStarted lets the next onStart start and bind the cache service
            // again.
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear UI objects
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Finish this activity
        finish();

        // Let it go through to the parent

        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Try to display ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The index is saved as -1 when no track is shown, and onCreate reads it back under the
        // same key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Add optional share action
        if (showShareAction) {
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

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the Goto menu item only when another track of this playlist is playing
        if (gotoCurrentTrackItem != null) {
            // Go to is offered only when this playlist is the service's, it has a current index
            // and that index is not the one on screen.
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean shouldShow = isPlaylistPlaying &&
                        currentIndex != -1 &&
                        currentIndex != trackIndex;
                gotoCurrentTrackItem.setVisible(shouldShow);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Configure the download and delete menu options
        if (!downloadAllowed || audioCacheService == null || playlist == null) {

            // Hide the download options
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }

        } else {
            // See if the current file is downloadable and not downloaded already
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null &&
                    audioItem.isRemote() &&
                    !audioCacheService.getItem(currentUri).cached;
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.getItem(getCurrentUri()).cached);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Launch the activity matching the selected item
        switch (item.getItemId()) {

            // Goto current track
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Download
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent dlIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                    dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                return true;

            // Cancel download
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Delete
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent delIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                    startService(delIntent);
                }
                return true;

            // Show preferences
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // Rewind
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Update the cache too
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentAudio = playlist.getCurrentItem();
                        if (currentAudio != null) {
                            audioCacheService.setProgress(currentAudio.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Stop
            case R.id.stop:
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Share
            case R.id.share:
                String shareText = "";
                String episodeTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean artistPresent = artist != null && artist.length() > 0;
                        boolean albumPresent = album != null && album.length() > 0;
                        boolean datePresent = date != null && date.length() > 0;
                        // Metadata goes in parentheses, joined by commas in the order artist,
                        // album, date. Title "T", artist "A", album "B" and no date give "T (A,
                        // B)", followed by a space and the URL. A date DateParser cannot read is
                        // left out, which leaves "T ()" when the date was the only part.
                        if (artistPresent || albumPresent || datePresent) {
                            title += " (";
                            if (artistPresent) {
                                title += artist;
                                if (albumPresent) {
                                    title += ", " + album;
                                }
                                if (datePresent) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (albumPresent) {
                                title += album;
                                if (datePresent) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (datePresent) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    title += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        shareText = title + " " + audioItem.uri;
                    }
                    // With a playlist, the built text replaces the screen title.
                    episodeTitle = shareText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // listening_to receives either the built text or, without a playlist, the screen
                // title.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeTitle));
                startActivity(shareIntent);
                return true;

            // Defer to base class
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Register a context menu item if it isn't already registered
     * @param contextMenu The context menu
     * @param id The menu item ID
     * @param titleId The title ID
     */
    private static void addContextItem(ContextMenu contextMenu, int id, int titleId) {
        // A menu accepts repeated IDs, so an ID already present, for example one added by the base
        // class, is not added twice.
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, titleId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Verify we have a menu
        if (menu == null) {
            return;
        }

        // Add options
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Download options
        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null &&
                    audioItem.isRemote() &&
                    !audioCacheService.getItem(getCurrentUri()).cached;

            if (isDownloadable) {
                // This track can be downloaded; show the download options as necessary
                if (downloadAllowed && canDownload(getCurrentUri())) {
                    // IDs 11 to 19 are the cases handled in onContextItemSelected. A new item
                    // needs a matching case there.
                    addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // If we're not playing this track, offer the stream option
                boolean isThisTrackPlaying = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getState(getCurrentUri());
                    // Any of these cache states means the track is already being played or
                    // fetched, so the stream option is left out.
                    isThisTrackPlaying = status == CacheItem.CacheState.STREAMING ||
                            status == CacheItem.CacheState.DOWNLOADING ||
                            status == CacheItem.CacheState.DOWNLOADED ||
                            status == CacheItem.CacheState.PLAYING ||
                            status == CacheItem.CacheState.PAUSED;
                }
                if (!isThisTrackPlaying) {
                    addContextItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Offer to pause if the current track is playing
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Offer to stop if the current track is playing or pausing
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }

                // Not a downloadable track, so offer play, pause and stop options
            } else if (audioService != null) {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                    addContextItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addContextItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                addContextItem(menu, 15, R.string.audio_context_menu_play);
            }

            // Offer to rewind & replay if we're not at zero
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Offer to delete this track to save space if it's downloaded
            if (audioCacheService.getItem(getCurrentUri()).cached) {
                addContextItem(menu, 19, R.string.audio_context_menu_delete);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and play
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Build the intent used to play this track once it's downloaded
                        int requestCode = RequestCodes.next();
                        final PendingIntent playIntent = Podcast18301.buildPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        // Download the file with autoplay enabled
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent dlIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                            dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                            startService(dlIntent);
                        }
                        // Send analytics event
                        getString(R.string.Podcast18301_activity_title);
                        Analytics.trackEvent(getActivityType(), "Play", "Podcast18301");
                    }
                }
                break;
            // We'll download this track for future use
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    Intent dlIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                    dlIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                    startService(dlIntent);
                }
                break;
            // Cancel the download for this track
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Just play this file, don't download it
            case 14:
                // This forces streaming whatever the default play mode is.
                playTrack(PlayerType.STREAM);
                // Send analytics event
                getString(R.string.Podcast18301_activity_title);
                Analytics.trackEvent(getActivityType(), "Play", "Podcast18301");
                break;
            // Play the track using the default mode
            case 15:
                // This uses the play mode read from preferences in onStart.
                playTrack(playMode);
                // Send analytics event
                getString(R.string.Podcast18301_activity_title);
                Analytics.trackEvent(getActivityType(), "Play", "Podcast18301");
                break;
            // Pause the track
            case 16:
                if (isCurrentTrackPlaying()) {
                    pause();
                }
                break;
            // Stop the track
            case 17:
                if (isPlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            // Replay to beginning
            case 18:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Update the cache too
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentAudio = playlist.getCurrentItem();
                        if (currentAudio != null) {
                            audioCacheService.setProgress(currentAudio.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            // Delete this file to reclaim space
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent delIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", getCurrentUri());
                    startService(delIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Get the seek bar
     * @return The seek bar
     */
    private SeekBar getSeekBar() {
        // The seek bar is looked up lazily because onStop clears the field.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /** Used to periodically update the seek bar position */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {
            // Show the new seek position and schedule another check
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isPlaylistPlaying = false;
                    if (playlist != null) {
                        isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    }
                    // Only the bar for the track the service is on moves, but the chain keeps
                    // rescheduling while the service plays any track.
                    boolean isThisTrackPlaying = isPlaylistPlaying && audioService.getPlaylist().getCurrentIndex() == trackIndex;
                    if (isThisTrackPlaying) {
                        int seekPos = audioService.getCurrentPosition();
                        // Zero or negative positions show as 0:00.
                        if (seekPos > 0) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.format(seekPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // The updater re-posts itself each second only while playing. Once the
                        // service pauses or stops, the chain ends until refreshPlaybackUi posts it
                        // again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Are we playing the current playlist? */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /** Are we playing the current track? */
    private boolean isCurrentTrackPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                audioService.getPlaylist().getCurrentIndex() == trackIndex;
    }

    /** Check if we can download */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(uri);
        // Downloading is allowed in every other state, including STREAMING, PAUSED, CANCELLED and
        // ERROR, so a cancelled or failed download can be started again.
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /** Is this media item currently queued or being downloaded? */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getState(uri);
        // QUEUED and DOWNLOADING both count, so cancel also covers downloads that have not begun.
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /** Handle play click */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Play the track using the default mode
            playTrack(playMode);
            // Send analytics event
            getString(R.string.Podcast18301_activity_title);
            Analytics.trackEvent(getActivityType(), "Play", "Podcast18301");
        }
    }

    /** Handle pause click */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pause();
        }
    }

    /**
     * Pause the current track
     */
    private void pause() {
        boolean isPlaylistPlaying = false;
        if (playlist != null && audioService != null) {
            isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
            boolean isThisTrackPlaying = isPlaylistPlaying && audioService.getPlaylist().getCurrentIndex() == trackIndex;
            // Pause is sent only when the service is on this screen's track. Otherwise the click
            // does nothing, so another playlist is never paused from here.
            if (isThisTrackPlaying) {
                // Store the status as paused
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                // Pause the player
                Intent pauseIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Get the current URI
     * @return The current URI, or an empty string
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        // This is empty when there is no playlist or no item at trackIndex. isCurrentUri and the
        // receivers reject empty URIs, so broadcasts never match this state.
        return "";
    }

    /**
     * Does the specified URI match the current one?
     * @param uri The URI
     * @return True if this is the current URI, false otherwise
     */
    private boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * Get the seek position or progress
     * @return The seek position
     */
    private int getSeekPosition() {
        int result = 0;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        }
        return result;
    }

    /**
     * Play the track using the specified mode
     * @param playMode The play mode
     */
    private void playTrack(PlayerType playMode) {
        // Make sure the track exists in the playlist
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            // The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to this
            // playlist even if another one was loaded.
            if (audioService != null) {
                // Update the playlist in the service
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoResume(true);
            }

            // Get the track
            AudioItem audio = playlist.getItem(trackIndex);
            if (audio != null) {

                // Start the player service from this activity
                if (audio.isAsset() || audio.isAsset()) {
                    // This is a local file
                    Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                    // The seek bar holds milliseconds. Its value is both the SEEK_TO start point
                    // and the position saved in the cache.
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audio.uri, seekPosition);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);
                    startPlayback(intent);

                } else {
                    // This is a remote file
                    if (!audio.type.isLiveStream() && audio.isRemote()) {
                        if (audioCacheService != null) {
                            // Check if the track has been downloaded
                            if (audioCacheService.getItem(audio.uri).cached) {
                                // This track's already been downloaded
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audio.uri, seekPosition);
                                // The status is STREAMING only if the service is streaming this
                                // same URI right now; otherwise it is PLAYING.
                                if (audioService != null && audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                }
                                startPlayback(intent);

                            } else if (playMode == PlayerType.STREAM) {
                                // Just stream
                                Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audio.uri, seekPosition);
                                // The status is PLAYING only if the service is playing this URI
                                // from the cache right now; otherwise it is STREAMING.
                                if (audioService != null && audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().uri) && !audioService.isStreaming()) {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                }
                                startPlayback(intent);

                            } else if (canDownload(audio.uri)) {
                                // Download the file
                                String url = audio.uri;
                                // An empty or null URL starts nothing.
                                if (url != null && url.length() > 0) {

                                    // Make sure the storage is available
                                    if (CacheSettings.isCacheEnabled()) {
                                        // Store the current seek position in the cache first
                                        audioCacheService.setProgress(audio.uri, getSeekPosition());
                                        // Start downloading the file with autoplay enabled
                                        if (!audioCacheService.download(url, true)) {
                                            // download returns false when the download could not
                                            // be started.
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }

                                }
                            }

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }
        }
    }

    /** Show the status for the current item */
    private void setStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text rather than showing a label.
            if (status == CacheItem.CacheState.STOPPED ||
                    status == CacheItem.CacheState.READY) {
                // No need to show these statuses
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /** Show the specified text as the current status */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /** Hide the download progress view */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Update the screen with the specified track
     * @param trackIndex The track index
     */
    private void loadTrack(int trackIndex) {

        // Make sure we have a playlist
        if (playlist == null) {
            return;
        }

        // Get the item at this position in the playlist
        AudioItem selectedItem = playlist.getItem(trackIndex);
        // When the playlist has no item for the index, trackIndex and the screen are left
        // unchanged.
        if (selectedItem == null) {
            return;
        }

        // Save the track position
        this.trackIndex = trackIndex;

        // Display the entry's title, description and date
        String title = selectedItem.title;
        String description = selectedItem.description;
        String date = "";
        if (selectedItem.date != null && selectedItem.date.length() > 0) {
            Date dateObj = DateParser.parse(selectedItem.date);
            Date now = new Date();
            if (dateObj != null) {
                // The date is shown relative to now, abbreviated, with minute resolution. A date
                // DateParser cannot read is shown as the raw string.
                date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = selectedItem.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        // Create the x of y text
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // trackIndex is zero-based, so index 2 in a playlist of 10 gives the numbers 3 and 10.
            String xOfY = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(xOfY);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Only null gets the placeholder; an empty description is shown as empty.
            if (description != null) {
                descriptionText.setText(description);
            } else {
                descriptionText.setText(getString(R.string.no_description));
            }
        }

        String artist = "";
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        // Get the current download status of the track so we can update the status text
        refreshStatus(selectedItem.uri);

        // Hide the progress bar to start unless we're downloading this file
        String uri = selectedItem.uri;
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(uri);
        }
        // The bar stays visible only for a track that is DOWNLOADING, and progress broadcasts for
        // it keep it updated.
        if (status != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        refreshProgress(selectedItem.uri);

        // Set the duration
        if (selectedItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(selectedItem.duration));
            if (getSeekBar() != null) {
                // Durations are in seconds, while the bar works in milliseconds like getPosition
                // and the cached positions. For example, 95 seconds gives a max of 95000. The
                // product fits in an int only for durations up to 2,147,483 seconds.
                seekBar.setMax(selectedItem.duration * 1000);
            }
        }

        // Update the menu items
        updateGotoMenuItem();
        updateMenuItems();

        // Show playback status for the current playlist position
        if (audioService != null) {

            // Did the user press play?
            boolean isPlaying = audioService.isPlaying();
            setPlayingButtons(isPlaying);

            // Check if the audio service is playing, paused, or stopped
            AudioService.PlaybackState playbackState = audioService.getState();
            // These branches match the STATE_CHANGED handling in AudioServiceReceiver, so opening
            // a track and receiving a broadcast leave the same UI. Change both together.
            if (playbackState == AudioService.PlaybackState.Playing) {
                // Update the UI with the current state
                refreshPlaybackUi();
                // Make sure the time text isn't blinking
                resumeTimeBlink();
                setStatus(getStatusFor(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                // Make the time text blink
                pauseTimeBlink();
                // Show the status as paused
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // Clear previous progress bar to zero and set default for time text
                resetSeekBar();
                // Make sure the time text isn't blinking
                resumeTimeBlink();
                setStatus(getStatusFor(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // Make sure the time text isn't blinking
                resumeTimeBlink();
                // Only show buffering for remote episodes
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(this.trackIndex);
                    // Buffering is shown only for remote items not yet in the cache. With no cache
                    // service, the item counts as not downloaded.
                    if (audioItem != null && audioItem.isRemote() &&
                            (audioCacheService == null || !audioCacheService.getItem(audioItem.uri).cached)) { // Only show this if the file hasn't been downloaded yet
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }

        }

        // Send analytics event
        getString(R.string.Podcast18301_activity_title);
        String category = "Podcast (" + TrackLabels.getLabel(this, podcastId) + ")";
        Analytics.trackEvent(category, "Show Track", title);

    }

    /**
     * Update the Go to Now Playing item's visibility
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            // The item is shown only when this screen's playlist is the service's and the service
            // is on a different track. The menu is invalidated only when the visibility actually
            // changes.
            boolean shouldShow = audioService != null &&
                    trackIndex != -1 &&
                    isPlayingPlaylist() &&
                    !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (visible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Update the download and delete menu items
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            // See if the current file is downloadable and not downloaded already
            String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null &&
                    audioItem.isRemote() &&
                    !audioCacheService.getItem(uri).cached;

            // Show or hide the downloading menu item
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldShow = isDownloadable && canDownload(uri);
                // Each item is compared with its current visibility, so
                // supportInvalidateOptionsMenu runs once, and only after a real change.
                if (visible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldShow = isDownloadable && audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                if (visible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldShow = audioCacheService.getItem(getCurrentUri()).cached;
                if (visible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    menuChanged = true;
                }
            }
        } else {
            // Hide the download options
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        // Invalidate the menu if we made any changes
        if (menuChanged) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Get the status to show for a file
     * @param uri The file URI
     * @param defaultStatus The default status
     * @return The status to use, either the one from the cache, or a default
     */
    private CacheItem.CacheState getStatusFor(String uri, CacheItem.CacheState defaultStatus) {
        CacheItem.CacheState status = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(uri);
        }
        // NONE means the cache has no status for the URI, so the caller's default is used. Any
        // cached status, even ERROR, wins over the default.
        if (status == CacheItem.CacheState.NONE) {
            status = defaultStatus;
        }
        return status;
    }

    /**
     * Update the status text with the current download status
     * @param uri The file URI
     */
    private void refreshStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getState(uri);
            // Update the status text with information from the cache
            setStatus(status);
        }
    }

    /**
     * Update the seek position with a time from the cache
     * @param uri The file URI
     */
    private void refreshProgress(String uri) {
        if (audioCacheService != null) {
            int cachedProgress = audioCacheService.getProgress(uri);
            // A cached position of 0 or less leaves the bar as it is.
            if (cachedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedProgress);
                setCurrentTimeText(TimeFormatter.format(cachedProgress));
            }
        }
    }

    /**
     * Reset the seek bar to the beginning
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Update the seek bar, times and buttons for the current state */
    private void refreshPlaybackUi() {

        // Get the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        // Are we playing the same playlist we're in?
        boolean isPlaylistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
        boolean isCurrentTrackSelected = isPlaylistPlaying && audioService.getPlaylist().getCurrentIndex() == trackIndex;
        boolean isThisTrackPlaying = isPlaylistPlaying && isCurrentTrackSelected;
        // Live position and duration are used only when the service is prepared and on this track;
        // the service duration then replaces the one loadTrack set. Otherwise the bar shows the
        // cached position for this track, or 0.
        if (audioService.hasTrack() && isThisTrackPlaying) {

            // Update the maximum seek position
            seekBar.setMax(audioService.getDuration());

            // Update the seek bar with the current position
            int seekPos = audioService.getCurrentPosition();
            if (seekPos > 0) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // Update the total playing time
            int totalPos = audioService.getDuration();
            if (totalPos > 0) {
                setTotalTimeText(TimeFormatter.format(totalPos));
            } else {
                setTotalTimeText("0:00");
            }

            // Make sure the UI is updating periodically with the current position
            if (audioService.isPlaying()) {
                // This starts the once-a-second updater chain. It is posted on the seek bar, so it
                // runs on the UI thread.
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && item != null) {
                int cachedSeekPos = audioCacheService.getProgress(item.uri);
                if (cachedSeekPos > 0) {
                    seekBar.setProgress(cachedSeekPos);
                    setCurrentTimeText(TimeFormatter.format(cachedSeekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Let the user rewind or fast-forward
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only user drags seek or store a position. The setProgress calls elsewhere in
                // this class also fire this callback, with fromUser false, and acting on them
                // would seek the player back to positions it just reported.
                if (fromUser && audioService != null) {
                    boolean isPlaylistPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrackPlaying = isPlaylistPlaying && audioService.getPlaylist().getCurrentIndex() == trackIndex;
                    // When another track is playing, a drag only moves this screen's bar and the
                    // stored position. playTrack later reads the bar through getSeekPosition, so
                    // playback starts where the user left it.
                    if (isThisTrackPlaying) {
                        // Seek to this position in the file
                        audioService.seekTo(position);
                    }
                    // Update the time text
                    setCurrentTimeText(TimeFormatter.format(position));
                    // Update the cached seek position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentUri(), position);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Swap the play/pause buttons if we're playing
        boolean isPlaying = audioService.isPlaying() && isThisTrackPlaying;
        setPlayingButtons(isPlaying);

    }

    /**
     * Set the current status of the playing buttons and show the correct button for the state
     * @param isPlaying There's an episode playing
     */
    private void setPlayingButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The surrounding buttons view switches listeners with the state, so a tap on it
            // pauses while playing and plays otherwise.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set total time text
     * @param text The text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Set current time text
     * @param text The text
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Start playback on the specified intent
     * @param playIntent The intent
     */
    private void startPlayback(Intent playIntent) {
        // Starting the service, not only binding it, keeps playback running after this screen
        // unbinds in onStop.
        startService(playIntent);
        // If the service is not bound yet, the UI refresh waits for onServiceConnected, which
        // calls refreshPlaybackUi.
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update the seek bar and current position
            refreshPlaybackUi();
        }
    }

    /**
     * Start the blink timer for the current-time view
     */
    private void pauseTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stop the blink timer and ensure the current-time view is visible
     */
    private void resumeTimeBlink() {
        // This runs only once the time view has been looked up. The view is made visible again
        // because the timer may have left it hidden.
        if (blinkTask != null && currentTimeText != null) {
            blinkTask.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Store a receiver to receive intents from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                // A missing PLAYER_TYPE extra reads as 0, which never matches, so the broadcast
                // falls to the reset branch.
                int playerType = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.dalvitix.dev3.englishaudiobible.extra.CURRENT_ITEM");

                // Ignore this broadcast if we're playing something else
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Show the pause button during play, the play button during pause or stop
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    setPlayingButtons(playState == AudioService.PlaybackState.Playing);
                    if (playState == AudioService.PlaybackState.Playing) {
                        // Update the UI with the current state
                        refreshPlaybackUi();
                        // Make sure the time text isn't blinking
                        resumeTimeBlink();
                        setStatus(getStatusFor(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (playState == AudioService.PlaybackState.Paused) {
                        // Make the time text blink
                        pauseTimeBlink();
                        // Show the status as paused
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (playState == AudioService.PlaybackState.Stopped){
                        resetSeekBar();
                        // Make sure the time text isn't blinking
                        resumeTimeBlink();
                        setStatus(getStatusFor(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (playState == AudioService.PlaybackState.Preparing) {
                        // Make sure the time text isn't blinking
                        resumeTimeBlink();
                        // Only show buffering for remote episodes
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.getItem(audioItem.uri).cached)) { // Only show this if the file hasn't been downloaded yet
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // Update the Goto menu item when playback starts
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // Clear previous progress bar to zero and set default for time text
                    resetSeekBar();
                    // Set the buttons to normal
                    setPlayingButtons(false);
                    // Make sure the time text isn't blinking
                    resumeTimeBlink();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
                // Update the display if file matches
                if (isCurrentUri(uri)) {
                    // A missing SEEK_POSITION reads as 0 and resets the bar.
                    int seekPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    // Update the cached seek position
                    if (audioCacheService != null) {
                        // The cache follows the service's reported position, so refreshPlaybackUi
                        // shows it when the track is opened again.
                        audioCacheService.setProgress(uri, seekPos);
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Display information about this track
                int trackIndex = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", -1);
                // The local trackIndex hides the field, so the field is named in full here. The
                // track is reloaded only when the service moved to a different index of this
                // playlist.
                if (trackIndex != Podcast18301_Episode.this.trackIndex && isPlayingPlaylist()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // Show the error to the user
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Store a broadcast receiver to receive download broadcasts from the file downloader service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Show the progress with the message
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // Don't show the file if we're not looking at the file being downloaded
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long numBytesCompleted = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.dalvitix.dev3.englishaudiobible.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown, so only the downloaded amount is
                    // shown and the bar is left as it was.
                    if (totalBytes > 0) {
                        String bytesText = TimeFormatter.formatProgress(context, numBytesCompleted, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(bytesText);
                        // Update the progress view
                        int downloaded = TimeFormatter.toProgressUnits(numBytesCompleted);
                        // Both byte counts go through the same conversion, so max and progress
                        // share units.
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(total);
                            downloadProgressBar.setProgress(downloaded);
                            // The bar hides itself once progress reaches the total.
                            if (downloaded < total) {
                                downloadProgressBar.setVisibility(View.VISIBLE);
                            } else {
                                downloadProgressBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, numBytesCompleted, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Show the cancellation
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // Don't show the file if we're not looking at the file being downloaded
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.FileDownloader.broadcast.ERROR".equals(action)) {
                // Show the error
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // Don't show the file if we're not looking at the file being downloaded
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        String message = context.getString(R.string.error_message, errorMessage);
                        setStatusText(message);
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Store a broadcast receiver to receive broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ALREADY_IN_CACHE is handled the same way as a finished download.
            if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // Only update if we're looking at the downloaded file
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    // Enable or disable the menu options
                    updateMenuItems();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 means no service position is available for this track, and then only
                        // the status is stored.
                        int seekPosition = -1;
                        if (isCurrentTrackPlaying()) {
                            seekPosition = audioService.getCurrentPosition();
                        }
                        // Store the status, with the current playback position if we have one
                        if (seekPosition != -1) {
                            audioCacheService.setProgressAndState(uri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // Don't show the file if we're not looking at the file being downloaded
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Disable or enable the menu options
                    updateMenuItems();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Show the cancellation
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // Don't show the file if we're not looking at the file being downloaded
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    // Enable and disable the proper menu items
                    updateMenuItems();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.ERROR".equals(action)) {
                // Show the error
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // Don't show the file if we're not looking at the file being downloaded
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    // Enable and disable the proper menu items
                    updateMenuItems();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Show the new download status
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILE");
                // Don't show the file if we're not looking at the file
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // This local statusText is the text from the broadcast and hides the field of
                    // the same name inside this block.
                    String statusText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATUS");
                    if (statusText != null) {
                        // valueOf requires the STATUS extra to be the exact name of a CacheState
                        // constant; an unknown name throws.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusText);
                        setStatus(status);
                        // Show or hide menu items based on new status
                        updateMenuItems();
                    }
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.DELETED".equals(action)) {
                // Show a notice if the current track was deleted
                String uri = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI");
                // Don't show the file if we're not looking at the file being deleted
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // Show the deleted status and update the menu options
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        // The deleted notice stays for 4500 ms. After that the status is rebuilt:
                        // playing or paused from the service, otherwise the cache's status for the
                        // current URI.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore the status for the current track
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatus(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getState(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast18301_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.FILENAME");
                // Did we load the right file?
                if (filename != null && (filename.equals("audio_cache.dat") || (filename.equals("Podcast18301_cache.dat")))) {
                    // Update the menu items
                    updateMenuItems();
                }
            }
        }

    }
}
