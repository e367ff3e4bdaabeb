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
import android.graphics.Color;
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
 * The activity is its own click listener for the player buttons, its own track click and track
 * menu listener for the list rows, and its own context menu listener and callback; updateAdapter
 * passes this three times to the PlaylistAdapter constructor, so removing any of these interfaces
 * breaks that call.
 */
public class Audio34179 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener, ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback {

    // Shared for all instances
    private static AndromoActivity.ActivityHelper sharedHelper =
            new AndromoActivity.ActivityHelper();
    private static boolean initialized = true;

    /**
     * Stored only when applyColors(int, int) receives a toolbar color other than white, and then
     * used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText", restored in onCreate, and
     * compared with the no_track string to decide whether refreshPlayerUi and the Stopped handler
     * may overwrite the title.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync runs at a time: syncPlaylistCacheFiles cancels the previous task before it
     * starts a new one, and onStop cancels and drops it.
     */
    private Audio34179.CacheSyncTask cacheSyncTask;
    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can still
     * hold the last service between onStop and the next connection; nearly every playback action
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the context menu falls back to
     * sending intents to AudioCacheService, and isCachedFileAvailable reports false.
     */
    private AudioCacheService audioCacheService;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when neither the service nor
     * the playlist gives any text to share.
     */
    int lastTrackIndex = -1;

    // Pending request group and track for a settings or storage permission request
    private int pendingRequestGroup = -1;
    /**
     * Together with pendingRequestGroup this holds a ringtone request across the write-settings
     * screen and the storage permission dialog. A group of 1, 2 or 3 means ringtone, notification
     * or alarm sound, and it doubles as the permission request code; -1 in either field means
     * nothing is pending, and onActivityResult resumes only when both differ from -1.
     */
    private int pendingRequestId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Protected and read by CacheSyncTask.onPostExecute to refresh the adapter after a sync.
     */
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * True when the track arrays must be expanded by the playlist manager instead of being built
     * directly. It decides whether onCreate loads a saved playlist, whether onRestart reloads or
     * re-expands, and whether onStop saves; it is also carried through the saved-instance Bundle.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; onStop unbinds when either is set, so a bind whose connection has not
     * arrived yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheServiceBound;

    /**
     * These flags decide which context-menu entries appear and whether groups 1 to 4 act in
     * onContextItemSelected. This class never reassigns them, so as set here the ringtone,
     * notification and alarm entries are not added and the share entry is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the Share item is pinned to the action bar with the share icon; when false it is
     * removed from the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Holds the display rotation read in onCreate, or -1 when no default display was found.
     */
    private int displayRotation = -1;

    @Override
    protected final boolean isHelperEnabled() {
        // The static helper is shared by every instance of this activity, and "none" is the key it
        // is asked about.
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio34179_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        String logTag = "Audio";

        return logTag;
    }

    @Override
    protected final boolean isRootActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to the broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio34179_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated layout keep the id declared at its own root instead of
            // taking the stub's id; applyColors(int, int) later looks up R.id.music_controls as a
            // LinearLayout, so it relies on that root id.
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to the play/pause buttons so we can hide/show them
        if (playButton == null) {
            // The play and pause buttons are kept in fields because updatePlayPauseButtons
            // switches their visibility on every state change; that method also looks them up
            // again if they are still null.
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

        // Previous, next, shuffle and repeat all route to onClick, which tells them apart by view
        // id; a view missing from the layout is skipped without error.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Promises the RecyclerView that adapter changes never change its own size, so
        // notifyDataSetChanged, which this class calls often, does not trigger a full relayout of
        // the parent.
        recyclerView.setHasFixedSize(true);
        // Kept in a field because savePlaybackState reads the first fully visible row from it and
        // updateAdapter scrolls back to that row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved state
        boolean hasTrackInfo = false;

        // The keys restored here mirror those written in onSaveInstanceState. hasTrackInfo ends up
        // true when the info dialog was showing or a track-info fetch was still in progress, which
        // later forces a maximum playlist age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // Restored so isNewUrl keeps comparing URLs against the same value after recreation.
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = (pendingTrackItem != null) || hasTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle both stores statusText again and writes it to the title view, so the
            // restored title shows before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh animation requested before the options menu existed is restored here;
            // onCreateOptionsMenu starts it once the refresh item is found.
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the track to auto-play from the activity intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested. A requested index is consumed by whichever of
            // updateAdapter and onServiceConnected first finds both a playlist and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation; both auto-play paths reset it again after acting on it.
        autoPlayPending = false;

        // Load or expand the current playlist, if necessary
        if (!Audio34179_PlaylistManager.isLoadingOrExpanding(this)) {
            // Set playlistExpandable based on the existence of playlist data
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio34179_track_types,
                    R.array.Audio34179_track_files);

            // When the manager is idle, an expandable playlist goes through the manager's load
            // path, while a plain one is built here at once from the resource arrays and shown.
            if (playlistExpandable) {
                // Load the playlist, accepting a saved copy up to a day old
                // unless track info is being shown
                needRefreshAction = true;
                // Example: on a fresh start with no track info, 86400000 ms, which is 24 hours, is
                // passed as the maximum age of the saved playlist; if the info dialog was showing
                // or a fetch was pending, 0 is passed instead.
                final long UPDATE_PLAYLIST_AFTER_MILLISECS = !showingTrackInfo &&
                        !hasTrackInfo ? 86400000L : 0L;
                loadPlaylist(UPDATE_PLAYLIST_AFTER_MILLISECS);
            } else {
                // Build the playlist with the "auto" load mode and the user's
                // last-used shuffle and repeat settings
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path, and the class name as id, are used in expandPlaylist, so
                // playlists built directly and playlists expanded by the manager carry the same
                // identity.
                expander.path = "Audio34179/playlist_254216_214224_34179";

                // The four arrays are passed together, so their entries line up by index: file,
                // title, description and type of each track.
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio34179_track_files,
                        R.array.Audio34179_track_titles,
                        R.array.Audio34179_track_descriptions,
                        R.array.Audio34179_track_types);

                // Shuffle and repeat come from the stored preferences, so the list opens in the
                // user's last-used modes.
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // In onCreate the service is usually not bound yet, so this only sets the adapter
                // and scroll position; auto-play then waits for onServiceConnected.
                updateAdapter();
            }
        } else {
            // Update the activity UI per the playlist manager status
            if (savedInstanceState == null) {
                // The manager is already loading or expanding. On a fresh creation both flags are
                // derived from the resource data; after recreation the values restored from the
                // Bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio34179_track_types,
                        R.array.Audio34179_track_files);
            }

            // Only expansion shows the refresh animation. The menu does not exist yet, so
            // startRefreshing just records progressStartPending for onCreateOptionsMenu.
            if (Audio34179_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Map physical media volume keys to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Reads the current rotation of the default display into displayRotation, leaving -1 when
        // the display is missing.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White is the sentinel for taking the control colors from the toolbar theme rather than
        // from a given color.
        applyColors(Color.WHITE);
    }

    /**
     * Method to apply custom colors to app theme elements
     *
     * @param color If not white, the color to apply to the player controls
     */
    private void applyColors(int color) {
        // A white argument means the theme decides: when the toolbar theme attribute resolves, its
        // text color becomes primaryColor, and when it does not, primaryColor keeps its current
        // value.
        if (color == Color.WHITE) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                int primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));

                this.primaryColor = primaryColor;
            }
        } else {
            primaryColor = color;
        }

        // accentColor starts equal to primaryColor and is replaced by the theme's inactive variant
        // of it when the toolbar theme resolves; it colors the shuffle and repeat indicators while
        // those modes are off.
        accentColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme),
                    primaryColor);
        }

        // Set up the primary colors of the music control UI
        ImageView image = (ImageView) findViewById(R.id.play);

        // Play, pause, previous, next and both time labels and the track title take primaryColor;
        // only the two mode indicators below take accentColor.
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        trackTitleView = (TextView) findViewById(R.id.time_current);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        image = (ImageView) findViewById(R.id.prev);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);

        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);

        // updateShuffleIndicator and updateRepeatIndicator later switch these indicators between
        // accentColor and primaryColor, so both colors must be set before those methods run.
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);

        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        trackTitleView = (TextView) findViewById(R.id.time_total);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the toolbar and primary colors. A white toolbar color leaves the controls
     * background untouched, and the primary color then goes through applyColors(int), where white
     * again means use the theme.
     */
    @Override
    protected final void applyColors(int toolbarColor, int primaryColor) {
        // Set the toolbar color, if applicable
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControlView = (LinearLayout) this.findViewById(R.id.music_controls);

            if (musicControlView != null) {
                musicControlView.setBackgroundColor(this.toolbarColor);
            }
        }

        // Set the app's primary color
        applyColors(primaryColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Connect to audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            bindRequested = true;

            // Build the start service intent and bind to the service
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the activity's fields are
            // filled in mAudioServiceConnection.onServiceConnected.
            bindService(intent, mAudioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        // onStop unbinds this connection unconditionally, so this bind must also happen on every
        // start to keep bind and unbind calls balanced.
        startService(cacheIntent);
        bindService(cacheIntent, mCacheServiceConnection, BIND_AUTO_CREATE);

        // Register a broadcast receiver to listen for data sent by the audio
        // service
        if (audioServiceReceiver == null) {
            // The actions in this filter are the same strings that AudioServiceReceiver.onReceive
            // compares against; an action added there must also be added here.
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the broadcast receiver
            if (audioServiceReceiver != null) {
                // Registered with LocalBroadcastManager, so only broadcasts sent through the same
                // manager inside this process arrive.
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Listens for the set-ringtone result and error actions sent by SetRingtoneService.
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            setRingtoneReceiver = new Audio34179.SetRingtoneReceiver();

            // Register the broadcast receiver
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        broadcastFilter);
            }
        }

        // Register a receiver so we get results from the playlist manager
        if (playlistManagerReceiver == null) {
            // The five manager results are loaded, not loaded, saved, expanded and error;
            // PlaylistManagerReceiver handles each.
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the broadcast receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the broadcast receiver
            if (playlistManagerReceiver != null) {
                // After this registration the player UI is refreshed, which reads audioService;
                // after a restart that field may still hold the service from before onStop until
                // the new connection replaces it.
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
            }
        }

        // Refresh the player UI
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If we have a playlist to expand or already expanded, load it now
        if (playlistExpandable) {
            // Ads are refreshed only on this expandable path.
            AdManager.refresh();
            // A manager status of EXPANDED starts a new expansion and SAVED loads the saved file
            // with a 24-hour limit; any other status changes nothing here.
            PlaylistStatus playlistStatus = Audio34179_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

        // Save the list position and playback state
        savePlaybackState();

        // Reset after each pause; only onRetainCustomNonConfigurationInstance sets it true again.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Update ads
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is already
        // saving or expanding it
        if (playlistExpandable &&
                !Audio34179_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so this save is not queued behind
            // work that will write the same file.
            savePlaylist();
        }

        // Cancel any outstanding cache syncs
        if (cacheSyncTask != null) {
            // Cancelling with interruption ends the loops in doInBackground at their next
            // isCancelled check, and onPostExecute then skips the adapter refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind still pending, because bindRequested is checked too.
            unbindService(mAudioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Balances the bindService call made on every onStart.
        unbindService(mCacheServiceConnection);
        cacheServiceBound = false;

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the reference to the currently displayed track title view
        if (trackTitleView != null) {
            // Dropping the cached title view makes setTrackTitle look it up again after a restart.
            trackTitleView = null;
        }

        // Clear the reference to the currently displayed seek bar
        if (seekBar != null) {
            // With seekBar null, progressUpdater returns on its next run without posting itself
            // again, which ends the once-a-second polling.
            seekBar = null;
        }

        // Stop the progress animation
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancel any metadata loading tasks that are still running
        if (trackInfoTask != null) {
            // A metadata task still running would otherwise report to this activity after it is
            // destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Release the reference to the pending track item
        pendingTrackItem = null;

        // Release the reference to the audio service
        audioService = null;

        // Stops the blink timer so its runnable no longer toggles the time view.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    // INSTANCE STATE MANAGEMENT

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the instance is being retained
        retainingInstance = true;

        // The flag is set before delegating; onPause sets it back to false.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item whose track info is being loaded
        if (pendingTrackItem != null) {
            // Only written while a fetch is in progress; onCreate restores it under the same key.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // The key name is kept exactly as onCreate reads it.
        savedInstanceState.putString("LastBad7Html", lastInvalidUrl);

        // Save any track info that's currently showing
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the key is absent and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Null strings are stored as null, and onCreate reads them back as null, which
        // onPrepareDialog treats as an empty section.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Every saved value is already restored in onCreate, so only the default restore runs
        // here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    // CUSTOM METHODS

    // Method to start the PlaylistManager service to expand the playlist
    private void expandPlaylist() {
        // Uses the application context, so the expansion request does not hold on to this
        // activity.
        Intent expanderIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio34179_PlaylistManager.class);

        // Build the playlist expander with the user's last-used shuffle
        // and repeat settings
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path, load mode and id as the direct build in onCreate, but no tracks are added
        // here; the four array resource ids travel to the service as extras instead.
        expander.path = "Audio34179/playlist_254216_214224_34179";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        // Shuffle and repeat come from preferences, and the id is the class name, matching
        // onCreate.
        expander.id = getClass().getName();

        // Set the playlist as current so the service can expand it
        Audio34179_PlaylistManager.setCurrentPlaylist(expander.build());

        // The file, title, description and type arrays are the same four arrays that onCreate
        // gives to addTracks.
        expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio34179_track_files);
        expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio34179_track_titles);
        expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio34179_track_descriptions);
        expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio34179_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent built for
        // download-then-play.
        expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34179_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        expanderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expanderIntent);

        // Update the activity UI
        startRefreshing();
    }

    // LIST ADAPTER METHODS

    // Update the adapter per the local playlist contents and display
    private void updateAdapter() {
        // Called before the list view exists or after it is gone, this does nothing.
        if (recyclerView == null) {
            return;
        }

        // Create a new adapter if necessary, otherwise update it
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity in all three listener roles;
            // later calls only swap in the new playlist, keeping the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio34179));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list scroll position
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (sharedPreferences != null) {
            // listIndex is written by savePlaybackState to this activity's own preferences; 0 is
            // used when nothing has been saved.
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Per the auto-play settings, play the selected track or start playing
        // at the first item in the list
        if (playlist == null || audioService == null) {
            return;
        }

        // Example: with AutoPlayTrack 3 and the service stopped, track 3 plays; with the service
        // paused on this same list, nothing plays, but autoPlayTrack is still reset to -1, so the
        // request is never retried.
        if ((autoPlayTrack >= 0)) {
            // Is the activity's playlist the same as the service's?
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());

            // Play the track now if the service is stopped, or paused on a
            // different playlist
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            // Is the activity's playlist the same as the service's?
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());

            // Play the track now if the service is stopped, or paused on a
            // different playlist
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                // A pending auto-play starts at the first track under the same
                // stopped-or-paused-elsewhere rule.
                playTrack(0);
            }
        } else {
            // With no auto-play request, the method returns before the pending flag is touched.
            return;
        }

        autoPlayPending = false;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Log an analytics event for this play
        getEventName();
        getString(R.string.Audio34179_activity_title);
        // Each list tap is logged as a Play event.
        Analytics.trackEvent("Audio", "Play",
                "Audio34179");
    }

    private void playTrack(int trackIndex) {
        // Set the service playlist to the activity playlist, set its current
        // position to the selected track, and play the track
        if (playlist != null) {
            // The current index is set before the playlist goes to the service, so the list and
            // the service agree on the selected track.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // If the adapter gives no item for the index, no play intent is sent, though the
        // playlist's current index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            // Playback starts from the beginning, and auto-resume is turned off; the context-menu
            // pause, stop and reset actions set the same pair.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Send an intent to the service to play the current playlist item
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", trackIndex);

            // Started as well as bound, so playback continues when the activity unbinds in onStop.
            startService(playIntent);

            // Let the track title view be looked up again
            trackTitleView = null;

            // Rebind to the audio service if necessary
            if (!serviceBound) {
                // When not bound, for example after onServiceDisconnected, binding with the play
                // intent lets onServiceConnected refresh the UI; when bound, the UI is refreshed
                // now.
                bindRequested = true;
                bindService(playIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // getPreferences file that holds the list position and playback state.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    // Method to set the repeat mode and save user preference for the playlist
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set the repeat mode for the service and the activity
        if (audioService != null) {
            // The mode is applied to the service and to the activity playlist separately, since
            // the service may hold a different playlist.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode preference
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                // Stored as the enum constant's name, which getRepeatMode parses back with
                // valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode call, such as the one
                // in onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        // Show a toast with the selected repeat mode if one was provided
        if ((toastText != null) && (toastText.length() > 0)) {
            // Menu selections pass null and stay silent; the indicator button passes text and
            // shows a toast.
            showToast(toastText);
        }
    }

    // Method to set the playlist mode and save user preference for the playlist
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set the shuffle mode for the activity playlist
        if (playlist != null) {
            // The activity playlist is reshuffled every time SHUFFLE is chosen, even if it was
            // already shuffled.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the shuffle mode for the service as appropriate
        Playlist playlist =
                (audioService != null) ? audioService.getPlaylist() : null;

        // From here on, playlist names the service's list, which the local variable above shadows,
        // and this.playlist names the activity's list.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the activity
                // list just shuffled; with no activity list it is always reshuffled.
                boolean orderDiffers = (this.playlist != null) ?
                        !playlist.hasSameOrder(this.playlist) : true;

                if (orderDiffers) {
                    playlist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode preference
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor prefEditor = sharedPreferences.edit();

            if (prefEditor != null) {
                // Stored by constant name, read back by getPlaylistMode with valueOf.
                prefEditor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                prefEditor.commit();
            }
        }

        // Show a toast with the selected playlist mode if one was provided
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * When preferences exist, valueOf either returns a constant or throws IllegalArgumentException
     * for an unknown name, so the fallback chain below runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try to retrieve the repeat mode preference. If unable to, fall back
        // to using the playlist's repeat mode, then the service's repeat mode,
        // then no repeat.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // With no stored value the default name is OFF.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * As in getRepeatMode, the fallback to the playlist, the service and then SEQUENTIAL runs only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Try to retrieve the playlist mode preference. If unable to, fall
        // back to using the playlist's shuffle mode, then the service's
        // shuffle mode, then no shuffle.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            String playlistModeName = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // With no stored value the default name is SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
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

    // ACTIVITY STATE MANAGEMENT AND UI METHODS

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Save the last activity UI state so it can be restored if the
            // activity is re-created
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor prefEditor = sharedPreferences.edit();

                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The playlist's playback state is saved by enum name along with its
                        // current index.
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously during onPause and before a refresh.
                    prefEditor.commit();
                }
            }
        }
    }

    // OPTIONS MENU METHODS

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu resource
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or remove the Share item
        if (shareMenuVisible) {
            // When shown, Share is always placed in the action bar with the share icon.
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

        // needRefreshAction decides whether the refresh item exists at all; startRefreshing and
        // stopRefreshing work through the stored refreshMenuItem.
        if (needRefreshAction) {
            // Get a reference to the refresh item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the progress animation if it was requested before the
            // menu existed
            if (progressStartPending) {
                // Starts an animation that startRefreshing had recorded as pending while the menu
                // did not exist yet.
                startRefreshing();
            }
        } else {
            // Remove the refresh item
            refreshMenuItem = null;
            // With the item removed and refreshMenuItem null, later startRefreshing calls only
            // record progressStartPending.
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the playlist mode menu items appropriately
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                // The checked entries are read from the stored preferences each time the menu
                // opens, so they show the saved choice.
                int subitemId = getPlaylistMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = subMenu.findItem(subitemId);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }


        // Set the repeat mode menu items appropriately
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int subitemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;

                    default:
                        subitemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subitem = subMenu.findItem(subitemId);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Without a playlist the repeat items stay unhandled and go on to
            // super.onOptionsItemSelected.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            // Counted as handled even when no service is bound and nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }

                handled = true;
                break;

            // handled is left false for both shuffle entries, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                // Get the text for the currently playing track (if it has
                // valid text) and append the track's URL
                String playingText = "";

                // Share text is taken first from the service's now-playing text plus the URL of a
                // remote current item, then from the activity playlist's current item, and last
                // from the track label.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    // Get the current value of the track title
                    String currentText = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as a title.
                    if (currentText != null && currentText.length() > 0
                            && !currentText.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, currentText);
                    }

                    // Append the URL of the service's current track
                    AudioItem source = audioService.getCurrentItem();
                    if (source != null && source.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }

                        // The URL is added after a single space, or on its own when there was no
                        // usable title.
                        playingText += source.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the activity playlist has a
                    // current index.
                    playingText = buildShareText(playlist.getCurrentItem());
                }

                // Still empty text falls back to a label built from lastTrackIndex.
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }

                // Build the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);

                // ACTION_SEND with text/plain lets the system offer any app that accepts shared
                // text.
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // Save the player state and expand the playlist
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio34179_activity_title);
                Analytics.trackEvent("Audio", "Refresh",
                        "Audio34179");
                Analytics.trackEvent("Audio", "Refresh",
                        null);
                handled = true;
                break;
        }

        // super.onOptionsItemSelected is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    // CONTEXT MENU METHODS

    private boolean isPlaylistPlaying() {
        // True when the service holds this same playlist, judged by isSameAs; it does not mean
        // audio is playing right now.
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int track) {
        // Menus are built only for a valid index in an existing playlist. Each item id is the
        // track index and each group id names the action: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (!(playlist == null || !playlist.isValidIndex(track))) {
            AudioItem item = playlist.getItem(track);

            // Add an item for showing metadata
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, unlike the notification and alarm entries.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Cache actions come from PlaylistAdapter and are handled below as groups 11 to 19;
            // the last argument is true only when the service holds this playlist and this track
            // is its current one.
            PlaylistAdapter.addCacheMenuItems(contextMenu, track, item, audioCacheService, audioService, isPlaylistPlaying() && playlist.isCurrentIndex(track));

            if (shareEnabled) {
                contextMenu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Get basic information about the selection
        int track = menuItem.getItemId();

        // An item id of -1 carries no track, so the item belongs to the default handling.
        if (track == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case 6:
                // Show the track info for the selected item
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);

                    if (item != null) {
                        item.type.isLiveStream();
                        // Storing the item before showDialog(3) lets onPrepareDialog(3) find it
                        // and start the matching fetch.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Set the selected track as the ringtone
                if (ringtoneEnabled) {
                    // From API 23 on, writing system settings needs user consent, so that screen
                    // is asked for first; onActivityResult then continues with the storage
                    // permission. Groups 2 and 3 below follow the same path for notification and
                    // alarm sounds.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettings(1, track);
                    } else {
                        requestStoragePermission(1, track);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettings(2, track);
                    } else {
                        requestStoragePermission(2, track);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettings(3, track);
                    } else {
                        requestStoragePermission(3, track);
                    }
                }
                break;

            case 4:
                // Shares the selected row's text, which may differ from the currently playing
                // track.
                if (shareEnabled) {
                    // Build the share intent.
                    Intent shareIntent = null;

                    if (playlist != null) {
                        // Get the track item for the selected playlist item
                        AudioItem item = playlist.getItem(track);

                        if (item != null) {
                            String textToShare = buildShareText(item);

                            // An empty share text falls back to the track label, as in the
                            // options-menu share.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            // Display a message indicating what went wrong
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Display a message indicating what went wrong
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // If there is a playlist, get the selected item and download
                // it, playing it once the download completes
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);

                    // Only downloadable items that are not live streams are downloaded.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Set up a PendingIntent for the cache service to
                        // start playing the track after the download
                        int requestCode = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = item.title;

                        // The play intent names the track index, the player type, the playlist id,
                        // the playlist manager's action prefix, the title when present, and a
                        // PendingIntent that asks the manager to load the saved playlist file.
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", track);
                        playIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
                                0);

                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }

                        playIntent.putExtra(
                                "com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio34179_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE",
                                    itemTitle);
                        }

                        // The load intent names the same playlist file that loadPlaylist and
                        // savePlaylist use.
                        Intent playlistIntent = Audio34179_PlaylistManager.
                                createLoadIntent(this, "Audio34179_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, PendingIntent.FLAG_IMMUTABLE));

                        // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent is returned
                        // as it was, extras included, rather than updated. From API 31 on, a
                        // PendingIntent must say whether it is mutable; these are not.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // Send the download/play request to the audio cache
                            // queue and pass along the pending intent so the
                            // service can send it after a successful download
                            if (audioCacheService != null) {
                                // When bound, the service is called directly; otherwise a DOWNLOAD
                                // intent carries the same URI, the auto-play flag and the same
                                // PendingIntent, so both paths request the same download and play.
                                audioCacheService.startDownload(item.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }

                            // Log an analytics event for the play
                            getEventName();
                            getString(R.string.Audio34179_activity_title);

                            // Logged as a Play event once the download request is sent.
                            Analytics.trackEvent("Audio", "Play",
                                    "Audio34179");
                        } else {
                            // Display a message indicating what went wrong
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // If there is a playlist, get the selected item and queue
                // it for downloading
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);

                    // The same download rules as group 11, but with no auto-play: the item is only
                    // queued.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY",
                                    false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; unlike the other cache actions there
                // is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(track);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the selected track and log a Play event.
            case 14: {
                // Play the selected track
                playTrack(track);

                getEventName();
                getString(R.string.Audio34179_activity_title);
                Analytics.trackEvent("Audio", "Play",
                        "Audio34179");
                break;
            }

            case 15: {
                // Play the selected track
                playTrack(track);

                getEventName();
                getString(R.string.Audio34179_activity_title);
                Analytics.trackEvent("Audio", "Play",
                        "Audio34179");
                break;
            }

            // Pause and stop act only when the service holds this playlist and the selected row is
            // its current track; otherwise the selection is still reported as handled.
            case 16:
                // Pause the selected track if the service is playing it
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
                break;

            case 17:
                // Stop the selected track if the service is playing it
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass()));
                }
                break;

            case 18:
                // Reset the cache state of the selected track, rewinding the
                // service player first if it holds that track
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    // When the service holds this track, playback is also rewound to 0; in both
                    // cases the cached progress for the track's URI is set to 0 and the list is
                    // redrawn.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                        }

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(track), 0);

                        updated = true;
                    }

                    // Refresh the UI
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // If there is a playlist, get the selected item and delete
                // the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(track);

                    // Deletes directly when bound, otherwise sends a DELETE intent with the URI.
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group handled above returns true, even when its flag or null checks made it do
        // nothing.
        return true;
    }

    // Method to ensure app has permission to write to external storage
    private void requestStoragePermission(int requestGroup, int track) {
        // Remember the selected group and track for later
        pendingRequestGroup = requestGroup;
        // Stored before any dialog, because the positive button and onRequestPermissionsResult
        // read the request from these fields.
        pendingRequestId = track;

        // Without the storage permission, either a rationale dialog or the system prompt follows;
        // the request code is the group number, 1 to 3, which onRequestPermissionsResult switches
        // on.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // See if we need to show the permission rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear the pending request group/track
                                        pendingRequestGroup = -1;
                                        // A declined rationale clears the pending request.
                                        pendingRequestId = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the permission dialog; the result
                                        // is handled in onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(Audio34179.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestGroup);
                                        break;

                                    default:
                                        // Clear the pending request group/track
                                        pendingRequestGroup = -1;
                                        pendingRequestId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the pending request group/track
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestGroup);
            }
        } else {
            // Permission has already been granted
            switch (requestGroup) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear the pending request group/track
            pendingRequestGroup = -1;
            // Cleared after the request runs so a later permission result does not repeat it.
            pendingRequestId = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener handles both buttons and tells them apart by the which argument; the cancel
        // listener covers back-press or an outside tap.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The length check also covers an empty result array; only a granted first result
                // sets the sound, using the track remembered in pendingRequestId.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                // Request codes other than 1 to 3 go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request group/track
        pendingRequestGroup = -1;
        // Cleared after every result, granted or not, including codes passed to super.
        pendingRequestId = -1;
    }

    // Method to ask the user for permission to write system settings
    private void requestWriteSettings(int requestGroup, int track) {
        // Remember the selected group and track for later. These are reset
        // in onActivityResult(), below.
        pendingRequestGroup = requestGroup;
        // Stored before the dialog, since the settings screen result comes back later in
        // onActivityResult.
        pendingRequestId = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the pending request group/track
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the Manage Write Settings Activity; the
                                // result is handled in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // Request code 50 is the one onActivityResult checks; the result
                                // code is not used there, and permission is re-checked with
                                // canWriteSettings instead.
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // Clear the pending request group/track
                                pendingRequestGroup = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending request group/track
                        pendingRequestGroup = -1;
                        pendingRequestId = -1;
                    }
                });
    }

    // Method to confirm app has permission to write system settings.
    // On API <23 always returns true.
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reports whether the user has allowed this app to modify system settings.
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    // Method to show metadata for a track
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Clear instance variables for the loader task and status
        trackInfoTask = null;
        // Cleared before the dialog is shown, so onSaveInstanceState no longer saves a pending
        // item from this point on.
        pendingTrackItem = null;

        // Show the formatted metadata in a modal dialog
        if (handler != null) {
            // handler was created with the activity on the main thread, so the dialog work runs
            // there whichever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and drops it, so the next
                    // showDialog(3) creates a fresh one.
                    removeDialog(3);

                    // A null result, or the value from ShoutcastMetadata.empty() (compared by
                    // reference), shows only the item title and no stats block.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // Show the song title reported by the stream below the
                        // track title
                        String delimiter = System.getProperty("line.separator");

                        // Example: an item titled "Station" with stream song "Song X" gives
                        // "Station", two line separators, then "Song X".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the online text, otherwise offline; then current
                        // and unique listeners, peak, max and bitrate follow, each on its own
                        // line.
                        trackInfoShoutcast = getString((metadata.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                delimiter +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) +
                                delimiter +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                delimiter +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                delimiter +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog(2), because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // Log an analytics event for the track info
                    if (isNewUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    // Method to determine if a /7.html URL is not known to be invalid
    private boolean isNewUrl(String url) {
        // Is the URL null?
        if (url == null) {
            // A null URL counts as not new.
            return false;
        }

        boolean newUrl = true;

        // Only a URL equal to the last invalid one is not new; every other URL, including the
        // first ever checked, is.
        if (url.equals(lastInvalidUrl)) {
            newUrl = false;
        }

        return newUrl;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Id 2 is the track-info dialog and id 3 the progress dialog shown while info loads; other
        // ids go to the default handling.
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView, inflated just above, is kept in a field so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so a recreated activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                // Progress dialog shown while track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                // An indeterminate progress dialog, since the fetch reports no progress.
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a task runs stops it, clears the pending item and drops
                        // the dialog, so the next request builds a fresh one; with no task
                        // running, the cancel listener changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the five sections, artist, album, year, stream stats and description, shows its
        // heading, divider line and text only when its value is non-empty, and is set to GONE
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    // An empty or null title shows the no-title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    // Description is the last section, so the early return below skips nothing
                    // else.
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has been laid out;
                            // scrolling earlier has no content height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            // Id 3 starts the fetch for the item stored by the context menu or restored from the
            // Bundle.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // For a live stream, the stats task runs only when isNewUrl accepts the URL;
                // otherwise the dialog opens at once with empty metadata and only the item title.
                if (item.type.isLiveStream()) {
                    // Live stream: read the server's /7.html stats unless the
                    // URL is already known to lack them
                    if (isNewUrl(item.uri)) {
                        pendingTrackItem = item;
                        // The listener object receives this activity and the item, so the result
                        // can be shown through showTrackInfo.
                        MetadataFetchTask statsTask = new MetadataFetchTask(new Audio34179TrackDownloadListener(this, item));
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                // For files, one callback serves both the asset and the remote task; it clears the
                // task state and then posts to the main thread to build the dialog.
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadata(final TrackMetadata metadata) {
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    // The metadata title wins when non-empty; otherwise the item
                                    // title is used.
                                    if (metadata != null && metadata.title != null
                                            && metadata.title.length() > 0) {
                                        trackInfoTitle = metadata.title;
                                    } else {
                                        trackInfoTitle = item.title;
                                    }

                                    // With null metadata, artist, album and year become empty, and
                                    // their sections are hidden.
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    // Read the metadata from the asset file
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;

                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened, which the
                        // catch below turns into a title-only dialog.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Task state is cleared before posting, matching what showTrackInfo clears
                        // itself.
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastMetadata.empty());
                                }
                            });
                        }

                        return;
                    }
                }

                // Read the metadata from the remote file
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                // Anything neither a live stream nor an asset is treated as remote and read from
                // its URI.
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            if (handler != null) {
                // No item to describe: the failure task is posted to the main thread and the error
                // is logged.
                handler.post(new Audio34179TrackInfoFailedTask(this));
            }

            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    // ON ACTIVITY RESULT FOR WRITE_SETTINGS RESULT
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 50 is handled here; the default handling runs for every code
        // afterwards.
        switch (requestCode) {
            case 50:
                // Check whether the user granted permission to write settings
                if (canWriteSettings()) {
                    // Resume the request for permission to write to storage
                    // to set the ringtone
                    if (pendingRequestGroup != -1 && pendingRequestId != -1) {
                        // Consent to write settings continues with the storage step for the
                        // remembered group and track, which may still show its own prompt.
                        requestStoragePermission(pendingRequestGroup, pendingRequestId);
                    }
                } else {
                    // Permission was denied; clear the pending request
                    // group/track
                    pendingRequestGroup = -1;
                    // Without consent the pending request is dropped.
                    pendingRequestId = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // RINGTONE METHODS

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Method to set the ringtone, notification sound, or alarm sound
    private void setRingtone(int track, int type) {
        // Bail if suitable storage isn't available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Bail if there is no playlist
            if (playlist != null) {
                // Get the selected playlist item
                AudioItem item = playlist.isValidIndex(track) ?
                        playlist.getItem(track) : null;

                // The checks run in order: mounted external storage, a playlist, a valid index, an
                // item that is not a live stream, and telephony for the ringtone type, each
                // failing case showing its own toast.
                if (item != null) {
                    // Set the ringtone unless the item is a live stream
                    if (!item.type.isLiveStream()) {
                        boolean hasTelephony = hasTelephony();

                        // Notification and alarm sounds do not need telephony; only the ringtone
                        // type does.
                        if (hasTelephony || type != RingtoneManager.TYPE_RINGTONE) {
                            // Use the SetRingtoneService to set the ringtone
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type; its result arrives as a broadcast to
                            // SetRingtoneReceiver.
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneIntent);
                        } else {
                            // The device has no telephony, so a ringtone
                            // cannot be set
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The item is a live stream. Indicate that the
                        // ringtone cannot be set from a live stream
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Display a message indicating what went wrong
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Display a message indicating what went wrong
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Display a message indicating what went wrong
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Get the display name for a ringtone type
    private String getRingtoneTypeName(int type) {
        String typeName = "";

        // Every caller in this class passes one of the three RingtoneManager types; any other
        // value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    // SHARE METHODS

    // Build the text to pass to the share intent
    private String buildShareText(AudioItem item) {
        // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; with only a title
        // the text is just "T". The parts appear in the order artist, album, year, separated by
        // commas.
        String shareText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";

                    if (hasArtist) {
                        shareText += artist;

                        if (hasAlbum) {
                            shareText += ", " + album;

                            if (hasYear) {
                                shareText += ", " + year;
                            }
                        } else if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;

                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }

                    shareText += ")";
                } else {
                    shareText = title;
                }

                // Append the track's URL for remote files
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            } else {
                // No title. Use the track's URL, if it has one
                String url = item.uri;

                // Without a title, the URI alone is used, remote or not.
                if (url != null && url.length() > 0) {
                    shareText += item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format, including for a null item,
        // where the format receives an empty string.
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    // ON CLICK HANDLER METHOD
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // The play button hands the activity playlist to the service and plays its current
            // index, or 0 with no playlist; unlike playTrack it does not change auto-resume.
            if (audioService != null) {
                // Set up the audio service and send an intent to the
                // player service to start playback
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // Send an intent to the service to play the current list item
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());

                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE",
                        0);
                startService(playIntent);

                // Fire an analytics event
                getEventName();
                getString(R.string.Audio34179_activity_title);
                Analytics.trackEvent("Audio", "Play",
                        "Audio34179");
            }
        } else if (viewId == R.id.pause) {
            // Pause the current track
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            // Stop the audio service
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // If the service is playing a track from this list, send an
            // intent to the audio service to go to the previous track.
            // Otherwise, set the current playlist item to the previous
            // track and refresh the list UI.
            if (isPlaylistPlaying()) {
                // When the service holds this list, it moves to the previous track itself;
                // otherwise only the activity playlist's current index moves and the list redraws
                // to show it.
                startService(new Intent(
                        audioService.getPreviousAction(),
                        null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // If the service is playing a track from this list, send an
            // intent to the audio service to go to the next track. Otherwise,
            // set the current playlist item to the next track and refresh
            // the list UI.
            if (isPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getNextAction(),
                        null, this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    // MANUAL is passed as the reason for the move, as opposed to advancing at the
                    // end of a track.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggle the shuffle setting
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Toggle the repeat setting
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
            // each with a toast.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    // UI HELPER METHODS

    // Methods to start/stop the refresh progress animation
    private void startRefreshing() {
        // The refresh item exists only after onCreateOptionsMenu kept it; until then the request
        // is recorded and that method starts the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in every case, so a menu created later does not start an animation that was
        // already stopped.
        progressStartPending = false;
    }

    // Refresh the player UI
    private void refreshPlayerUi() {
        // Looked up on every refresh, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only when the service holds this playlist; otherwise the else
            // branch resets the whole player area.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set the SeekBar's maximum value to the duration of the track
                    seekBar.setMax(audioService.getDuration());

                    // If there is no track title yet, show the text for the
                    // currently playing track
                    if ((trackTitleView == null) ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when no title view is cached yet, no status
                        // exists, or the placeholder shows; a status such as an error message is
                        // kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the SeekBar's progress to the current position of the track
                    int trackPosition = audioService.getCurrentPosition();

                    // -1 means the position is unknown and shows as 0:00; the duration below is
                    // handled the same way.
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    trackPosition = audioService.getDuration();

                    if (trackPosition != -1) {
                        setTotalTime(TimeFormatter.format(trackPosition));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Keep the progress updated while the track plays
                    if (audioService.isPlaying()) {
                        // Each progressUpdater run posts itself again while the service is
                        // playing, so this starts a once-a-second update.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add a listener for seekbar progress changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this list; the
                        // time label follows the drag either way.
                        if ((fromUser == true) && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No action
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No action
                    }
                });

                // Set up the player button UI
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable and reset the seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Set up the player button UI
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                // With no playlist in the service, the title shows the no_track placeholder and
                // the blinking stops.
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Call notifyDataSetChanged to refresh the track number images
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Redrawing the rows updates the per-track indicators after the service state
                    // changed.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // PLAYLIST LOAD / EXPAND METHODS

    // Method to load the saved playlist if it is no older than the given age
    private void loadPlaylist(long timeInMilliseconds) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; PlaylistManagerReceiver
        // expands on the latter.
        Intent loaderIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.action.LOAD",
                null, this, Audio34179_PlaylistManager.class);
        loaderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34179_playlist.json");
        // The age limit is passed in milliseconds: 86400000 for one day, or 0 from onCreate when
        // track info was involved.
        loaderIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeInMilliseconds);
        startService(loaderIntent);
    }

    // Method to save the current playlist
    private void savePlaylist() {
        // Save the playlist
        Intent saverIntent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.action.SAVE",
                null, this, Audio34179_PlaylistManager.class);
        saverIntent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME",
                "Audio34179_playlist.json");
        // The playlist is set on the manager before the SAVE intent is sent, so it is in place
        // when the request is started.
        Audio34179_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverIntent);
    }

    // Carry the service's current track and player state over to a newly
    // loaded playlist and hand the playlist to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a bound service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds a list matching the old activity list, the index
                // search is skipped and only the player state is copied. When the service list is
                // a different playlist, the method returns and the service keeps its own list.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Get the index of the playlist item the service has played
                    // or is playing
                    int currentTrack = servicePlaylist.getCurrentIndex();

                    // The service's index is kept when its item is still the service's current
                    // item; otherwise the current item is looked for in the new list, first by
                    // item and then by URI.
                    if (currentTrack == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist,
                        // by item and then by URL
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // If the selected item is valid, update the playlist's
                    // current track
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copy the service's player state to the activity playlist
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, so a service without one receives the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // CACHE SYNC METHODS

    // Whether the cached file with the given name exists
    private boolean isCachedFileAvailable(String fileName) {
        // Needs the bound cache service, a non-empty file name, and the file present on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private boolean syncPlaylistCacheFiles() {
        // Starts a scan of the playlist's cache entries, in place of one still running, once the
        // cache service is bound; the result stays false.
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
        return false;
    }

    private static boolean shouldRefreshPlayer() {
        return true;
    }

    private static boolean isSeekBarTracking() {
        return false;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    // UI HELPER METHODS

    // Update the play/pause buttons per the service state and whether the
    // service is playing from the currently displayed list
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Equal to isPlaying && isPlaylistPlaying(): while the service plays another playlist,
        // this screen still shows the play button.
        boolean isPlayingList = !(!isPlaying || !isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SEQUENTIAL restores the shuffle icon in accentColor; SHUFFLE only recolors the
            // current icon in primaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // OFF uses the repeat icon in accentColor, ONE_TRACK the repeat-one icon in
            // primaryColor, and ALL_TRACKS the repeat icon, which ends in primaryColor because the
            // last filter set wins.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused and its text replaced, so quick mode toggles update a single
            // toast instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // The time views are looked up once and cached; only the title view and seek bar are
        // dropped in onStop.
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

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no title view is found, so the text still reaches
        // onSaveInstanceState.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    // Stop blinking the current time display and leave it visible
    private void stopTimeBlink() {
        // Stopping leaves the time view visible, whatever phase the blink was in.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Start blinking the current time display
    private void startTimeBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The activity reference is set by syncPlaylistCacheFiles before execute; doInBackground then
     * reads the activity's fields off the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        // Activity whose playlist is synced with the audio cache
        Audio34179 activity;

        @Override
        protected Boolean doInBackground(Object... unused) {
            Playlist playlist = activity.playlist;
            boolean updatedFiles = false;

            // Nothing is checked without a playlist and a bound cache service, and the result
            // stays false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Is the service playing the activity's playlist?
                    boolean servicePlaylistIsSame =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the service item is AudioItem.empty(),
                    // so comparisons use that placeholder instead of a real track.
                    AudioItem serviceTrackItem = servicePlaylistIsSame
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numFiles = activity.playlist.size();

                    // Both loops check isCancelled on every step, so onStop or a newer sync ends
                    // them quickly.
                    for (int index = 0; index < numFiles && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceTrackItem = item.isSameAs(serviceTrackItem);

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A cached entry loses its flag when caching is off or the file is
                                // gone. A DOWNLOADED entry without the flag gains it when the file
                                // exists and is reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    // Clear the cached flag if the cached file is gone
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setInCache(url, false);
                                        updatedFiles = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    updatedFiles = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // QUEUED entries are sent to download again when auto-download is
                                // allowed and the item is downloadable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistIsSame || !isServiceTrackItem)) {
                                    // The service is no longer playing this track
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updatedFiles = true;
                                }
                            }

                            // Set the state of the service's current track
                            // according to the player state
                            if (servicePlaylistIsSame && isServiceTrackItem) {
                                // The service's own track is marked STREAMING or PLAYING while it
                                // plays and PAUSED while paused; in any other state the loop goes
                                // on to the next track without marking a change.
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

                                updatedFiles = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached flag and the DOWNLOADED state
                    // are reconciled, using the same rules as above.
                    int numFiles = activity.playlist.size();

                    for (int index = 0; index < numFiles && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setInCache(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setInCache(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                updatedFiles = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updatedFiles);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Have the list view refresh itself if the sync changed anything
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // No supplemental action
        }
    }

    // SEEK BAR PROGRESS UPDATES
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself when the seek bar is gone or the service has stopped playing.
            if (audioService != null) {
                if (seekBar == null) {
                    isSeekBarTracking();
                    return;
                }

                int currentPosition = audioService.getCurrentPosition();

                // An unknown position of -1 shows 0:00 in the time label.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // Keep updating the progress bar while the player is still playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // SERVICE CONNECTION DEFINITIONS

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Store a reference to the audio service
            ServiceBinder binder = (ServiceBinder) service;
            // Both services hand out a ServiceBinder whose serviceRef yields the service instance;
            // audioService is checked for null right after.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Set the player UI based on the service's state
            refreshPlayerUi();
            isSeekBarTracking();

            // If the service is paused on this playlist, blink the time display
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Connect the activity and service playlists
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty list that isSameAs this one, the activity
                // adopts the service's Playlist object so both work on the same list; if the
                // service has no list or an empty one, it receives the activity's list; a
                // different non-empty list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the playlist the service has been playing
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        // syncPlaylistCacheFiles starts a sync, replacing any running one, and
                        // returns false, so auto-resume is set to false here.
                        audioService.setAutoResume(syncPlaylistCacheFiles());
                        syncPlaylistCacheFiles();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(syncPlaylistCacheFiles());
                }

                syncPlaylistCacheFiles();

                // Check to see if auto-play was requested for a specific
                // track in the playlist
                if (autoPlayTrack >= 0) {
                    // As in updateAdapter, this plays the requested track only when the service is
                    // stopped or paused on another playlist, and the request is consumed.
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A pending auto-play here starts track 0 without the stopped-or-paused check
                    // that updateAdapter applies.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set UI indicators for the shuffle and repeat state
            updateShuffleIndicator(getPlaylistMode());
            // The indicators reflect the stored preferences once the service is known.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays, and playTrack binds
            // again because serviceBound is false.
            serviceBound = false;
        }
    };

    // Defines callbacks for binding to the audio cache service
    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is told which cache file to select and which file to merge before
            // the first sync runs.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio34179_cache.dat");
            // A sync runs as soon as the cache service is available, so list rows show current
            // cache states.
            syncPlaylistCacheFiles();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // metadataTask is dropped along with the connection flag, and a sync is requested
            // again.
            cacheServiceBound = false;
            metadataTask = null;
            syncPlaylistCacheFiles();
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the activity's list. Whether the service had no list or
            // held the old activity list is decided before the replacement, because the comparison
            // uses the old list.
            if ("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or the activity's one
                boolean activityPlaylistIsPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Keep the user's repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The user's stored modes are read before the replacement and applied to the
                // loaded list, overriding whatever modes the file held.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Replace the activity's playlist with the loaded one
                Playlist newPlaylist = Audio34179_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync carries the service's current track and player state into the new
                    // list before the adapter shows it.
                    syncWithServicePlaylist(playlist);

                    // Update the list adapter
                    updateAdapter();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // A service that had no list, or had the old activity list, is switched to the
                    // loaded one.
                    if (activityPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldRefreshPlayer();
                    // The player UI is refreshed for the new list, and a service paused on it
                    // starts the time blink.
                    refreshPlayerUi();
                    isSeekBarTracking();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }

                    // Cache states are reconciled for the new list's URIs.
                    syncPlaylistCacheFiles();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start the PlaylistManager to expand the playlist
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service has no playlist or the activity's one
                boolean servicePlaylistIsPlaying = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Keep the user's repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Expansion follows the same steps as loading, except that it does not save here,
                // because SAVE_AFTER_EXPANDING asked the manager to do so, and it stops the
                // refresh animation.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Replace the activity's playlist with the expanded one
                Playlist newPlaylist = Audio34179_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Update the list adapter
                    updateAdapter();

                    // Update the shuffle and repeat indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The service switch happens only when the service had no list or the old
                    // activity list.
                    if (servicePlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncPlaylistCacheFiles();
                }

                // Stopped even when no expanded playlist was available.
                stopRefreshing();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio34179.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is parsed with valueOf; only
                // ERROR_EXPANDING changes the UI, ending the refresh animation.
                String statusCode =
                        intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            // Make sure the refresh animation is ended
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the broadcast unless the service is playing this playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Get the state and handle accordingly
                String stateName = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                // The state travels by enum name and is parsed back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        // Show the current now-playing text
                        if (audioService != null) {
                            // Preparing shows the new title, switches to the pause button, stops
                            // the blink and clears the time display.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        // Clear the time display
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Reset the time display
                        if (seekBar == null) {
                            // The seek bar is looked up again because onStop may have dropped it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear the track title unless it shows the no-track text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopping clears the title unless it already shows the no_track
                            // placeholder.
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Refresh the player so the progress bar tracks the file's position
                        shouldRefreshPlayer();
                        // Playing refreshes the whole player UI, which also starts the
                        // once-a-second progress updates.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time display.
                        updatePlayPauseButtons(false);

                        // Blink the time display while paused
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Call notifyDataSetChanged to refresh the track number images
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // Every state change redraws the rows so the per-track indicators follow the
                    // service.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar progress
                if (seekBar != null) {
                    // A missing extra is read as 0.
                    int seekPos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    isSeekBarTracking();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
                String trackTitle =
                        intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows the no_track placeholder; a non-empty text that
                // arrives while the service is stopped becomes "", unless the title already shows
                // the placeholder.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Clear the track title while stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // No action
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // An error message goes into the title and becomes statusText, so
                    // refreshPlayerUi keeps it rather than overwriting it.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast it receives starts a new cache sync.
            syncPlaylistCacheFiles();
        }
    }

    // RINGTONE RECEIVER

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
     * Looked up in onCreate and again lazily in updatePlayPauseButtons if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Colors of the player controls
    private int primaryColor = -0x20000001;

    // Toast for mode changes
    private Toast toast = null;

    /**
     * Protected and shared by updateAdapter and savePlaybackState for restoring and saving the
     * scroll position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Index from the AutoPlayTrack extra, -1 when none; reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set false in onCreate and after each auto-play attempt.
     */
    private boolean autoPlayPending;

    // Seek bar and time variables
    private SeekBar seekBar;
    /**
     * Cached on first use by setCurrentTime and setTotalTime.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Dropped in onStop and again in playTrack so setTrackTitle looks it up afresh.
     */
    private TextView trackTitleView;

    /**
     * Flipped on every blink tick that finds the time view.
     */
    private boolean timeVisible = false;
    /**
     * Example: on the first tick timeVisible is false, so the view becomes INVISIBLE and the flag
     * turns true; the next tick makes it VISIBLE again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Show or hide the current time display
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeVisible = !timeVisible;
            }
        }
    });

    // Accent color
    private int accentColor = -0x20000001;

    // Task and data structures to hold track info and state
    String trackInfoTitle;
    /**
     * Text shown by the track-info dialog, filled by showTrackInfo or the metadata callback and
     * carried through the saved-instance Bundle.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, saved while it shows and reapplied after layout.
     */
    int trackInfoScrollY;

    /**
     * View of the info dialog, kept so onPrepareDialog and onSaveInstanceState can reach its
     * children.
     */
    private View trackInfoView;
    /**
     * Non-null while track info is being fetched; saved to the Bundle so the fetch can be started
     * again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the info dialog is open; onPrepareDialog fills it only while this is set.
     */
    boolean showingTrackInfo;

    /**
     * The running metadata task; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoLoader metadataTask;

    /**
     * volatile makes a write from one thread visible to isNewUrl on another.
     */
    volatile String lastInvalidUrl;

    /**
     * Set when an animation is asked for before the refresh item exists; cleared once it starts or
     * stops.
     */
    private boolean progressStartPending;
    /**
     * Decides whether the refresh item stays in the options menu; saved to the Bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Reflects whether the framework asked to retain this instance since the last pause.
     */
    private boolean retainingInstance;

    /**
     * Created on the thread that builds the activity, the main thread, so every Runnable posted to
     * it runs on the UI thread.
     */
    private final Handler handler = new Handler();
}
