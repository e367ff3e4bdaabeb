/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from four resource arrays, or loaded
 * from a JSON file or expanded by the Audio113936_PlaylistManager service, whose results come back
 * as local broadcasts to PlaylistManagerReceiver. onCreate obtains or requests the playlist,
 * onStart binds both services and registers the receivers, and onStop undoes both. Playback state
 * reaches the screen through AudioServiceReceiver, and a background CacheSyncTask keeps cache
 * entries in step with the files on disk. Shuffle and repeat modes persist in a named preferences
 * file, and a context menu per track offers track info, downloads, sharing and setting the track
 * as a system sound.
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

/**
 * Activity that is also the click, track, context-menu and cache-menu callback for its own views
 * and PlaylistAdapter. Its fields are shared by the UI thread, the broadcast receivers, the two
 * service connections and the background cache scan. audioService and audioCacheService stay null
 * until their connections fire, so nearly every method checks them before use.
 */
public class Audio113936 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener,
        ContextMenuHelper.ContextItemCallback
{
    /**
     * Index handed to TrackLabels.getLabel when the share text would otherwise be empty; -1 marks
     * that no index was set.
     */
    int selectedIndex = -1;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     * TRACK_INFO_DIALOG shows the collected track fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Progress dialog shown while track metadata is fetched; preparing it in onPrepareDialog is
     * what starts the fetch.
     */
    private static final int SHOUTCAST_DIALOG = 3;

    private static boolean initialFlag = true;

    /**
     * Static, so one helper serves every instance of this activity; isHelperEnabled queries it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled()
    {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Class names come from a string array resource, so the list changes with resources and
        // not with code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio113936_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers with this manager, and
        // before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio113936_activity_title);

        // The control bar lives in a ViewStub, so its buttons can only be found after the stub is
        // inflated here, ahead of the findViewById calls below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated view keeps the id its own layout root
            // declares instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields; updatePlayButtons repeats the same lazy lookup in case
        // this ran before the views existed.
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

        // The layout must contain this RecyclerView; the calls below dereference it without a null
        // check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on adapter contents, so item changes do
        // not force a relayout of the list itself.
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        // True when the restored state says the info dialog was open or a metadata fetch was under
        // way; it only decides which maximum cache age loadPlaylist asks for.
        boolean trackInfoPending;
        // Each key read here must match the key written in onSaveInstanceState, or the value
        // silently comes back as null, false or 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidHtmlUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also stores it back into statusText, so a
            // second rotation saves it again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index to start playing once both the playlist and the service are ready; -1
            // means no automatic play. It is consumed by onServiceConnected or
            // refreshPlaylistAdapter, whichever sees both first.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // No playback of track 0 is requested on this start; refreshPlaylistAdapter and
        // onServiceConnected only play it when this flag is true.
        scrollToCurrentPending = false;

        // The manager is neither loading nor expanding. An expandable playlist is loaded from file
        // asynchronously and arrives through PlaylistManagerReceiver. A fixed playlist is built
        // here directly from the resource arrays.
        if (!Audio113936_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is one whose resource arrays need the manager service to turn
            // them into tracks; only then is the refresh action shown in the menu. With the
            // manager idle, a file load is requested whose maximum age is 86400000 milliseconds,
            // one day, except while track info is being restored, when 0 is passed.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio113936_track_types, R.array.Audio113936_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // only accept a cached playlist when track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously: files, titles, descriptions and types
                // come from parallel resource arrays that must have matching lengths and order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio113936/playlist_254216_214224_113936";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio113936_track_files,
                        R.array.Audio113936_track_titles,
                        R.array.Audio113936_track_descriptions,
                        R.array.Audio113936_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes are read from the preferences file so a choice made earlier is applied to
                // the freshly built list.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name is the playlist id; expandPlaylist sets the same id, so playlists
                // built by either path carry the same tag.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                // Installs or updates the adapter, starts the cache scan and restores the saved
                // scroll position.
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy. On a fresh start the flags are worked out from the
            // resources, while after a restore they keep the values read from the bundle; the
            // playlist itself will arrive by broadcast.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio113936_track_types,
                        R.array.Audio113936_track_files);
            }
            // The spinner is shown only for expansion; a load in progress finishes without it.
            if (Audio113936_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation; null checks cover a missing default display.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 means no explicit color, so applyColorTheme takes the text color of the toolbar
        // theme.
        applyColorTheme(-1);
    }

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is ignored unless the
     * service holds this activity's playlist, so playback started from another playlist does not
     * move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentPlaylistPlaying is false while the service is unbound, so broadcasts
            // arriving before onServiceConnected are dropped.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar and clock to zero and shows the play button. The
                    // title is cleared unless it is the no_track text, which stays visible.
                    case Stopped: {
                        // seekBar is nulled in onStop, so it is looked up again here before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        // Stops the pause blink and leaves the clock visible.
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // refreshPlaybackUi re-reads duration and position from the service and, while
                    // playing, schedules progressUpdater to tick every second.
                    case Playing: {
                        shouldRefreshOnPlay();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    }
                    // While paused the blinker flashes the current-time text on and off.
                    case Paused: {
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // While a track is being prepared the pause button is shown and the clock
                    // reset, so the user can cancel before sound starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Each row draws its own play or cache state, so the whole list is redrawn after
                // any state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position uses the same units as the seek bar, whose maximum is set
                // from audioService.getDuration in refreshPlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isProgressTracked();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTracked();
                String text = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. For a stopped service the title
                // is blanked instead, unless it already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // blank out the text of a stopped track
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            isPlaylistDirty();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the results of the playlist manager. Both LOADED and EXPANDED take the manager's
     * current playlist, apply the saved modes, align it with the service and refresh the list;
     * only LOADED saves the file again, because the expand request already asked the manager to
     * save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old list: true when the service is bound and has no playlist or has
                // the one being replaced.
                boolean playListIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio113936_PlaylistManager.getCurrentPlaylist();
                // When the manager has no playlist, the activity keeps showing the one it had.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track over into the new list before the
                    // service receives it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The manager saves the playlist it holds as current, which savePlaylistToFile
                    // first sets to this list.
                    savePlaylistToFile();
                    if (playListIsPlaying) {
                        // playListIsPlaying can only be true with a bound service, so audioService
                        // is non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshOnPlay();
                    refreshPlaybackUi();
                    isProgressTracked();
                    // A paused service playing this list resumes the clock blink that the refresh
                    // above stopped.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                    isPlaylistDirty();
                }
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file was found, so the playlist is rebuilt from the resource arrays;
                // the answer arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, computed against the list being replaced.
                boolean playListIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio113936_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playListIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The spinner below is hidden even when the manager has no playlist, so a
                    // failed expansion does not leave it running.
                    isPlaylistDirty();
                }
                hideRefreshSpinner();
            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        // Only an expansion error has visible UI to undo; loading and saving
                        // errors leave the screen as it is.
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last status-bar color applied to the control bar by applyColors.
     */
    private int controlsBackgroundColor;

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask() {
        if (audioCacheService != null) {
            if (cacheSyncTask != null) {
                // cancel(true) only flags the running scan; its loop checks isCancelled before
                // each item, and onPostExecute is then skipped, so the old scan stops early and
                // cannot redraw stale rows.
                cacheSyncTask.cancel(true);
            }
            // The task object is kept so onStop and the next call can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Background scan that makes the cache service's entries agree with the files on disk and with
     * what AudioService is playing. doInBackground reads activity fields from a worker thread and
     * returns a Boolean telling whether any entry changed; onPostExecute then redraws the list on
     * the UI thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio113936 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            // Becomes true when any entry is changed, which is what makes onPostExecute redraw.
            boolean needsRefresh = false;
            Playlist pl = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (pl != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item only counts when the service plays this same
                    // playlist; otherwise a placeholder from AudioItem.empty() is compared against
                    // each item.
                    boolean playlistInService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);
                            // Items with no cache entry skip the file checks but can still be
                            // marked as playing below.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry flagged as cached loses the flag when caching is off or
                                // its file is gone, so the row stops offering playback from cache.
                                if (cacheItem.cached) {
                                    // the cached file may have been removed
                                    if (!(cachingEnabled && activity.cacheFileExists(uri))) {
                                        activity.audioCacheService.setInCache(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged as cached is promoted
                                    // when its file exists and caching is on; otherwise its state
                                    // returns to NONE. Either way the row changes, so a refresh is
                                    // needed.
                                    if (cachingEnabled && activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                // A queued entry is handed to the downloader only when auto
                                // download is on and the item is downloadable and not a live
                                // stream.
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                if (downloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!playlistInService || !isNowPlaying)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in any other state, such as stopped, the
                            // loop moves on and leaves its state untouched.
                            if (playlistInService && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the file checks run; playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry whose file still exists with caching on needs no
                                // change, so the loop moves on without flagging a refresh.
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cacheFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setInCache(uri, false);
                                } else {
                                    // Only finished downloads are checked among the uncached
                                    // entries; queued or downloading entries are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(uri)) {
                                        activity.audioCacheService.setInCache(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean needsRefresh = (Boolean) result;
            // The isCancelled check keeps a scan cancelled in onStop from touching the list after
            // the activity has stopped.
            if (!isCancelled() && needsRefresh && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls with them. themeColor -1 takes
     * the text color of the toolbar theme, or keeps the current primaryColor when no such theme is
     * set. Shuffle and repeat start with the inactive color; updateShuffleIndicator and
     * updateRepeatIndicator switch them to primary when their mode is on.
     */
    private void applyColorTheme(int themeColor)
    {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = themeColor;
        }

        // With no toolbar theme the inactive color equals the primary one, so on and off
        // indicators look alike.
        secondaryColor = primaryColor;

        // The inactive color is derived from the primary color within the themed context.
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat use the inactive color here; their indicator methods recolor them for
        // the current mode later.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * statusBarColor -1 leaves the control bar background unchanged; contentColor is passed on, so
     * -1 there falls back to the toolbar theme.
     */
    @Override
    protected final void applyColors(int statusBarColor, int contentColor)
    {
        if (statusBarColor != -1) {
            controlsBackgroundColor = statusBarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColorTheme(contentColor);
    }

    /**
     * Returns "audio_event", the lower-cased activity type followed by "_event".
     */
    private static String getEventCategory()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
        // The default play mode is read from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Guards against binding twice: playTrack may already have called bindService and set
        // serviceBindRequested before this runs.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent audioServiceIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this,
                    AudioService.class);
            // Player type 0 is the value this activity passes in each start and play intent it
            // builds with that extra.
            audioServiceIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null; onStop unregisters them and
        // nulls the fields, so each start registers exactly one of each.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects this shows the no-track state; onServiceConnected calls it
        // again with real values.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        // Coming back from a stop, an expandable playlist is refreshed the way the manager last
        // left it.
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio113936_PlaylistManager.getStatus(this);
            // A playlist the manager last expanded is expanded again, and the method returns so no
            // file load is also sent.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A saved playlist is reloaded from its file if it is at most 86400000 milliseconds,
            // one day, old.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll position and current track before the activity can be stopped or
        // killed.
        savePreferences();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again only when
        // the activity is being kept across a configuration change.
        retainedForConfigChange = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only unbinds; the service was also started in onStart, so a running download continues.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        // don't save the playlist while the manager is saving or expanding it
        if (playlistIsExpandable && !Audio113936_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The cache scan reads activity fields and is stopped before the services go away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested even if the connection has not fired yet, because
        // bindService already registered the connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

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

        // Nulling the cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action so a stopped activity does not keep a spinner expanded.
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy()
    {
        // A metadata fetch still running is cancelled so its callback does not post into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;

        // Stops the blink timer so it no longer toggles the time view after destruction.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that this instance is being kept for a configuration change; onPause clears the
        // flag again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A fetch still in progress is saved so onCreate treats track info as pending after
        // recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastInvalidHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the dialog only while it shows; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    void showTrackMetadata(final AudioItem item, final ShoutcastMetadata metadata)
    {
        // Called once a metadata fetch finishes. The task fields are cleared at once, while the
        // dialog work is posted to the handler because it must run on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // The progress dialog is removed and not just dismissed, so the next SHOUTCAST_DIALOG
            // is created again and its preparation starts a new fetch.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(SHOUTCAST_DIALOG);
                    setShoutcastTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label is chosen by whether the item's address differs from
                    // lastInvalidHtmlUrl.
                    if (isNewTrackInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(String url)
    {
        // A null url is never new; with lastInvalidHtmlUrl null, every non-null url counts as new.
        return url != null && !url.equals(lastInvalidHtmlUrl);
    }

    private void setShoutcastTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        // The empty metadata is recognised by identity with ShoutcastMetadata.empty(). A non-zero
        // status reads as online, and each listener line is joined with the platform line
        // separator.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String NEWLINE = System.getProperty("line.separator");
            // With item title "Chapter 1" and song title "Verse 3" the title becomes "Chapter 1",
            // two line separators, then "Verse 3"; an empty song title leaves just "Chapter 1".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + NEWLINE + NEWLINE + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + NEWLINE
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + NEWLINE
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + NEWLINE
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows for
        // this kind of result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform creates each id's dialog once and reuses it until removeDialog; changing
        // content is therefore filled in by onPrepareDialog, not here.
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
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
            case SHOUTCAST_DIALOG: {
                // An indeterminate progress dialog with no buttons; back-button cancel is the only
                // way out before the fetch ends.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // dialog, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(SHOUTCAST_DIALOG);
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

        // onPrepareDialog runs on every showDialog, so fields are refreshed each time the same
        // dialog is shown.
        if (id == TRACK_INFO_DIALOG) {
            // Rows are filled only while showingTrackInfo is set, so a dialog reshown after being
            // closed keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                // title
                TextView item = null;
                item = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (item != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        item.setText(trackInfoTitle);
                    } else {
                        item.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                item = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row has a heading, a divider line and a text; all three are shown
                // only when the matching field is non-empty and hidden otherwise. Artist, album,
                // year, stream status and description follow this same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoArtist);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }
                // album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                item = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoAlbum);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }
                // year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                item = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoYear);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }
                // shoutcast
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                item = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoShoutcast);
                        item.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }
                // description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                item = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (item != null) {
                        item.setText(trackInfoDescription);
                        item.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling at once could clamp to the old content height.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (item != null) {
                        item.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == SHOUTCAST_DIALOG) {
            // The item is set by the context-menu handler just before showDialog; preparing this
            // dialog is what starts the fetch.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a stream metadata fetch, unless their address equals
                // lastInvalidHtmlUrl, in which case the dialog goes straight to the info view with
                // empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoLoader.ResultListener callback = new Audio113936TrackDownloadListener(this, item);
                        MetadataFetchTask sCastTask = new MetadataFetchTask(callback);
                        trackInfoTask = sCastTask;
                        sCastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Empty metadata makes setShoutcastTrackInfo fall back to the item's own title
                    // and description.
                    showTrackMetadata(item, ShoutcastMetadata.empty());
                    return;
                }
                // Non-stream items are read from their tag data, from a bundled asset or from the
                // remote address.
                pendingTrackInfoItem = item;
                MetadataCallback callback = new Audio113936TrackInfoCallback(this, item);
                // Assets are opened through an AssetFileDescriptor, so they must be stored in a
                // form the platform can hand out as a file descriptor.
                if (item.isAsset()) {
                    AssetInfoTask id3Task = new AssetInfoTask(callback);
                    trackInfoTask = id3Task;
                    try {
                        // assets are stored relative to the playlist folder
                        String mediaId = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example folder "books" and uri "a.mp3" give "books/a.mp3"; a null or
                        // empty folder leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + mediaId : mediaId;
                        id3Task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The asset could not be opened, so the pending fetch is dropped and the
                        // dialog shows the title and description only.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio113936TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                // Remaining items are fetched from their uri in the background; the callback later
                // calls back into this activity with the result.
                RemoteInfoTask id3Task = new RemoteInfoTask(callback);
                trackInfoTask = id3Task;
                id3Task.execute(new String[]{item.uri});
                return;
            }
            // No item is pending, so the dialog is closed without fetching and a toast tells why.
            if (handler != null) {
                // The posted task closes the dialog and shows a toast explaining that no item was
                // pending.
                handler.post(new Audio113936TrackInfoFailedTask(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Request code for the system write-settings screen; it differs from the storage request codes
     * 1 to 3.
     */
    private static final int PermissionResult_WRITE_SETTINGS = 50;

    /**
     * Type and track of a permission chain in progress; -1 in both means nothing is pending. Both
     * are set by the request methods and reset on denial, cancel or completion.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if the permission was granted and a request is
        // pending, the chain continues with the storage check; otherwise the pending request is
        // dropped.
        if (requestCode == PermissionResult_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android 6.0 the write-settings permission is granted at install time, so it
        // counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this) ? true : false;
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(final int type, final int track)
    {
        // Stored before the dialog shows so onActivityResult knows which sound and track to
        // continue with.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user can allow this package to modify
                        // system settings; the answer returns through onActivityResult with
                        // PermissionResult_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                        startActivityForResult(intent, PermissionResult_WRITE_SETTINGS);
                        break;
                    }
                    // Any button other than OK drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            };
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Each type value doubles as the runtime-permission request code and matches context menu
     * groups 1 to 3, so onContextItemSelected passes the group id straight through.
     */
    private static final int PermissionResult_WRITE_STORAGE_RINGTONE = 1;
    private static final int PermissionResult_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PermissionResult_WRITE_STORAGE_ALARM = 3;

    private void requestStoragePermission(final int type, final int track)
    {
        // Recorded before asking, because onRequestPermissionsResult reads the track from
        // pendingPermissionTrack and not from its arguments.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        // Without storage permission the request goes through the system dialog and the answer
        // arrives in onRequestPermissionsResult with the type as request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why the permission is needed before asking again
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending type as request code; it equals type
                                // because it was set at the top of this method.
                                ActivityCompat.requestPermissions(Audio113936.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    };
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // Asked directly when the platform says no rationale is needed.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission already held, so the sound is set at once and the pending request
            // cleared.
            switch (type) {
                case PermissionResult_WRITE_STORAGE_RINGTONE: {
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PermissionResult_WRITE_STORAGE_NOTIFICATION: {
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PermissionResult_WRITE_STORAGE_ALARM: {
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared after acting so a later result cannot repeat the action.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel; it tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each known code sets the sound only when the first permission was granted; an empty
        // grantResults, as after an interrupted request, counts as denial.
        switch (requestCode) {
            case PermissionResult_WRITE_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PermissionResult_WRITE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PermissionResult_WRITE_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset after every result, whether granted, denied or passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only a reported
        // PHONE_TYPE_NONE counts as no phone.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsRingtone(int itemID, int type)
    {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and telephony for the ringtone type; each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and reaches the could-not-get-item toast
                // instead of throwing.
                if (playlist.isValidIndex(itemID)) {
                    item = playlist.getItem(itemID);
                }
                if (item != null) {
                    // A live stream has no fixed file to copy, so it cannot become a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs a phone.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // Only the three RingtoneManager types are valid; any other value throws
        // IllegalArgumentException.
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the share text for an item, wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // append the non-empty optional fields in parentheses
                String album = item.album;
                String year = item.year;
                String info = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasInfo = info != null && info.length() > 0;
                // Non-empty album, year and artist are joined in that order inside parentheses.
                // For title "Genesis", album "Book", empty year and artist "Reader" the result is
                // "Genesis (Book, Reader)"; with none of the three, the title stays as it is.
                if (hasAlbum || hasYear || hasInfo) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasInfo) {
                            title += ", " + info;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasInfo) {
                            title += ", " + info;
                        }
                    } else if (hasInfo) {
                        title += info;
                    }
                    title += ")";
                }
                text = title;
                // Remote items also get their address after a space, so the recipient can open the
                // stream.
                if (item.isRemote()) {
                    text = (text.length() > 0 ? text + " " : text) + item.uri;
                }
            } else {
                // Without a title the uri itself is used; with no uri either the inner text stays
                // empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to format, so even an item with no title or
        // uri gives a non-empty string.
        text = getString(R.string.listening_to, text);

        return text;
    }

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventCategory();
        getString(R.string.Audio113936_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113936");
    }

    /**
     * The menu group id encodes the action and the item id encodes the track position;
     * onContextItemSelected decodes both. Group 6 is track info and groups 1 to 4 are ringtone,
     * notification, alarm and share; PlaylistAdapter.addCacheMenuItems adds groups 11 to 19.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;
        // An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {

            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for an item that exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is only offered on devices with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The last argument tells the adapter whether this row is the current track of the
            // playlist the service is playing, which decides the pause, stop and rewind entries.
            PlaylistAdapter.addCacheMenuItems(menu, position, item, audioCacheService, audioService, isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position));
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item id -1 marks an entry not built by onCreateTrackContextMenu, so the superclass
        // handles it.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog, whose preparation fetches the metadata for
        // pendingTrackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(SHOUTCAST_DIALOG);
                }
            }
            return true;
        }
        // Groups 1 to 3 first need the write-settings permission and then storage permission; each
        // step continues the chain on success.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent built below gets its own request code from
                        // RequestCodes.next, so the play and load intents are kept apart.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // played by the service once the download has finished
                        Intent playIntent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio113936_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", title);
                        }
                        // The service also gets a pending intent that loads this activity's
                        // playlist file, so it can rebuild the list when the download finishes.
                        Intent loadIntent = Audio113936_PlaylistManager.createLoadIntent(this, "Audio113936_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        // FLAG_IMMUTABLE stops the receiver of the PendingIntent from changing its
                        // extras.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (service != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request is sent as a DOWNLOAD intent that starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventCategory();
                            getString(R.string.Audio113936_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio113936");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 downloads without playing, bound or through an intent, the same
                        // way as group 11.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the track from the start.
            case 14:
            case 15:
                playTrack(itemId);
                getEventCategory();
                getString(R.string.Audio113936_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113936");
                break;
            case 16:
                // Pause applies only when the service plays this playlist and this row is its
                // current track; auto-resume is switched off first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind: for the current playing track the service seeks to 0 and the stored
                // progress is reset; for any other track only the stored progress is reset.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        // playlist.getUri gives the key under which the cache service keeps the
                        // track's progress.
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached file directly when bound, or through a DELETE intent
                        // that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;
        inflater = getMenuInflater();
        // The menu resource supplies every item; items that do not apply are removed below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its own icon.
        if (shareMenuEnabled) {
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

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed, kept in startProgressWhenReady, is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the result of the base activity's createOptionsMenu with the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // shuffle toggles
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item that matches the saved shuffle mode; any mode other than
        // SEQUENTIAL checks "on".
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // repeat toggles
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default check for any repeat mode other than ONE_TRACK or ALL_TRACKS.
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not marked handled fall through to the superclass in the return statement.
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
            // Saves the scroll position first, then asks the manager to rebuild the playlist.
            case R.id.refresh: {
                savePreferences();
                expandPlaylist();
                getEventCategory();
                getString(R.string.Audio113936_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113936");
                Analytics.trackEvent("Audio", "Refresh", null);
                itemHandled = true;
                break;
            }
            // The shuffle entries stay unhandled, so the superclass also receives them.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            }
            // Repeat entries count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            }
            // Share text comes from the service's now-playing text when it has a track, with the
            // address added for remote items; otherwise from the playlist's current item; and as a
            // last resort from TrackLabels.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getCurrentIndex -1 means no current track, so this branch is skipped.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text at this point falls back to the label for selectedIndex.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                itemHandled = true;
                break;
            }
            default:
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view)
    {
        // Handles the control bar buttons registered in onCreate.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play gives this playlist to the service before starting, so playback always uses
            // this activity's list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the playlist's current index, or at 0 when there is no playlist.
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventCategory();
                getString(R.string.Audio113936_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113936");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service when it plays this playlist; otherwise only the
            // local selection moves and the list is redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // toggle
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, saving the mode and showing a
                // toast.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // cycle through the repeat modes
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds a playlist that isSameAs this one, whatever its play state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Connection to AudioService. On connect it adopts the service's playlist when it is the same
     * list, hands ours over when the service has none, then carries out a pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef points at the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            isProgressTracked();

            // A service already paused on this playlist restarts the clock blink.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Playlist alignment needs both sides; when either is missing only the indicators are
            // updated below.
            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces the local object, so
                // the activity and the service share one instance and its selection.
                if (list != null && list.size() != 0) {
                    if (playlist.isSameAs(list)) {
                        playlist = list;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isPlaylistDirty());
                        isPlaylistDirty();

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours; isPlaylistDirty
                    // returns false, so auto-resume is switched off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isPlaylistDirty());
                }
                isPlaylistDirty();
                // Auto-play runs only when the service is stopped, or paused on another playlist,
                // so playback the user already has going is not replaced. The index is cleared
                // either way.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    scrollToCurrentPending = false;
                } else if (scrollToCurrentPending) {
                    // A pending request without an index starts the first track.
                    playTrack(0);
                    scrollToCurrentPending = false;
                }
            }
            // Indicators are refreshed from saved preferences whether or not a playlist was
            // aligned.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its old reference until the next
            // connect or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; once bound, the cache file is selected, this activity's
     * entries are merged and a scan starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then merges this activity's own cache file into it.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113936_cache.dat");
            // The scan needs audioCacheService, which is set only at this point.
            startPlaylistCacheTask();
            isPlaylistDirty();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // A pending load task belongs to the cache binding and is dropped with it.
            pendingLoadTask = null;
            isPlaylistDirty();
        }
    };

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the resource arrays, save it to the JSON
        // file and broadcast PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio113936_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio113936/playlist_254216_214224_113936";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager works on the playlist set as current, so a new one with this activity's
        // path, modes and id is installed before the intent is sent.
        Audio113936_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113936_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113936_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113936_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113936_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113936_playlist.json");
        // Saving afterwards is why the EXPANDED handler does not save again.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshSpinner();
    }

    private void refreshPlaylistAdapter()
    {
        // Called from onCreate and the manager receiver; without the view there is nothing to
        // update.
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and menu listener;
        // later calls only swap in the new playlist.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio113936);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that savePreferences stored under "listIndex", defaulting
        // to the top.
        startPlaylistCacheTask();        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Same auto-play rule as onServiceConnected, applied when the playlist arrives after
            // the service; whichever arrives last does the play.
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no index and no pending request the method returns and leaves the flags as
                // they are.
                if (!scrollToCurrentPending) {
                    return;
                }
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            scrollToCurrentPending = false;
        }
    }

    private void playTrack(int position)
    {
        // Selects a track and asks the service to play it, binding the service first when needed.
        AudioItem item = null;
        if (playlist != null) {
            // The current index is set before the service gets the playlist, so the service starts
            // on this track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            // The item is taken from the adapter to confirm the position exists; with no item or
            // no service nothing plays.
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // If the connection was lost, it is rebound with the play intent; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service playing this playlist enables the seek bar; otherwise every control
            // returns to its no-track state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is shown yet or it shows no_track, so
                    // an error or stream text already set is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 for an unknown position or duration; both are shown
                    // as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotalText(TimeFormatter.format(duration));
                    } else {
                        setTimeTotalText("0:00");
                    }
                    // Starts the one-second progress ticks; progressUpdater posts itself again for
                    // as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekUpdateListener);
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Disabling the seek bar blocks drags while another playlist or nothing is playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTimeTotalText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager answers with PLAYLIST_LOADED when the file is usable, or with
        // PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.action.LOAD",
                null, this, Audio113936_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113936_playlist.json");
        // maxAge is in milliseconds, as the extra's name states.
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113936.PlaylistManager.action.SAVE",
                null, this, Audio113936_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113936_playlist.json");
        // Installed as the manager's current playlist first, because the manager saves that one.
        Audio113936_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's current track selected in
        // it. Callers set the playlist field to newPlaylist first, so matches(playlist) below
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list already matches, no index is carried over. When it neither
                // matches nor isSameAs the new list, the method returns and the service keeps its
                // own list.
                if (!servicePlaylist.matches(playlist)) {
                    // Example: the service list has index 3 selected but now plays item X, which
                    // is at index 5 in the new list; indexOf, or indexOfUri when the objects
                    // differ, finds 5 and makes it current.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    if (selectedIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The new list records the service's play state so rows can draw it.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always receives the new list once the checks above pass.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // False for an unbound cache service or an empty name; otherwise the service maps the name
        // to a file path that is tested on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private SharedPreferences getActivityPreferences()
    {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from
        // getPreferences, which holds the scroll position and current track.
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The mode is applied to the service, the local playlist and the indicator, then
        // persisted, so getRepeatMode returns it from now on.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is saved before the toast appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist pl;
        pl = playlist;
        if (pl != null) {
            // Shuffling the local list first gives the order the service list is compared against.
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                pl.shuffle();
            }
        }
        pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            // The service's list is shuffled only when its order is not already the same as the
            // local one, or when there is no local list; a shared or matching list is not shuffled
            // twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? pl.hasSameOrder(playlist) == false : true)) {
                pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // A stored name must still be a RepeatMode constant, or valueOf throws. The fallbacks
            // below run only when the preferences object is null.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        // Precedence of the fallbacks: the local playlist, then the service, then OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current icon and only switches to the primary tint; every other
            // mode resets the icon and uses the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                // Shuffle on shows the same icon as off but in the primary color.
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the plain repeat icon and
            // differ only in tint.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick toggles replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePreferences()
    {
        if (playlistLayoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, for example for an empty list,
            // is saved as 0.
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The play state is stored by enum name next to the current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void setTimeTotalText(String text)
    {
        // Time views are looked up lazily, so these setters work even when the control bar was not
        // inflated yet.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is missing, so onSaveInstanceState and the checks
        // against no_track still see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayButtons(boolean playing)
    {
        // The pause button shows only while this playlist is the one playing; exactly one of play
        // and pause is visible at a time.
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTitleBlink()
    {
        // Stops the blinking and leaves the clock visible; the blinker may have left it INVISIBLE
        // on its last tick.
        if (titleBlinker == null || currentTimeView == null) {
            return;
        }
        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Each tick shows or hides the current-time view according to titleBlinkVisible and then flips
     * the flag, giving the paused-state blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The view is made visible or invisible, not gone, so the layout does not shift
                // while blinking.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // updates the seek bar once a second while playing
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
                    // Posting again only while playing ends the ticks on pause or stop; after
                    // onStop nulls seekBar no repost happens.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressTracked();
            }
        }
    };

    private void showRefreshSpinner()
    {
        // When the refresh item exists its action view is expanded at once; otherwise the request
        // is remembered and onCreateOptionsMenu shows it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Saved in onSaveInstanceState, so a spinner requested before rotation is shown again
            // after it.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private static boolean shouldRefreshOnPlay()
    {
        return true;
    }

    private static boolean isProgressTracked()
    {
        return false;
    }

    private static boolean isNowPlayingTracked()
    {
        return true;
    }

    private static boolean isPlaylistDirty()
    {
        return false;
    }

    /**
     * The playlist on screen. It is shared by the UI, both receivers, the service connection and
     * the background scan, and may be swapped for the service's own instance in
     * onServiceConnected.
     */
    private Playlist playlist;

    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True when the playlist comes from the manager service and not straight from resource arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track is played once the playlist and service are both ready.
     */
    private boolean scrollToCurrentPending;
    private boolean retainedForConfigChange;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop;
     * serviceBindRequested is true from bindService until onStop. Together they prevent double
     * binding and allow unbinding before the connection fires.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBindRequested = false;

    /**
     * Set while AudioCacheService is bound; cleared in onStop and on disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader pendingLoadTask;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private View trackInfoView;
    /**
     * Track info fields filled by setShoutcastTrackInfo, shown by onPrepareDialog and saved across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched; non-null means a fetch is in progress or about to
     * start.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so it can be cancelled from the dialog or onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written on another thread is seen by the main thread that reads it.
     */
    volatile String lastInvalidHtmlUrl;
    /**
     * True while the info dialog should be shown; the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    private CacheSyncTask cacheSyncTask;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu runs, and also for fixed playlists, which have no refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is wanted before the refresh item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Reacts only to user drags: the service seeks only when it plays this playlist, while the
     * time text follows the thumb in either case.
     */
    private SeekBar.OnSeekBarChangeListener seekUpdateListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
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
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private TextView trackTitleView;

    /**
     * Last text passed to setTrackTitle; compared with the no_track string to decide whether a
     * title may be replaced or blanked.
     */
    private String statusText;

    /**
     * Feature switches for the context menu: alarm, notification and ringtone entries are off and
     * sharing is on; onContextItemSelected checks them again before acting.
     */
    private boolean alarmSoundEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Overwritten in onStart with the default play mode from preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 when no auto-play is pending; set from the AutoPlayTrack intent extra in onCreate.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Next visibility the blink tick applies to the current-time view.
     */
    private boolean titleBlinkVisible = false;
}
