/*
 * Runs the screen for one audio playlist. It lists the tracks in a RecyclerView under a bar of
 * play, pause, previous, next, shuffle and repeat controls, and it sends playback and download
 * commands to AudioService and AudioCacheService, either as intents or as direct calls. The
 * playlist is either built straight from resource arrays in onCreate or loaded, expanded and saved
 * by the Audio113948_PlaylistManager service, which reports back through local broadcasts. onStart
 * binds both services and registers the receivers; onStop saves the playlist, cancels the cache
 * scan, unbinds and unregisters. Between those two calls the receivers, connections and handlers
 * all share the audioService, audioCacheService and playlist fields.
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
 * Every callback here runs on the main thread except CacheSyncTask.doInBackground, which reads the
 * playlist and service fields from an AsyncTask worker thread. The View click listener serves
 * every control button. The PlaylistAdapter and ContextMenuHelper interfaces route row clicks and
 * row context menus back to onTrackClicked, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio113948 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
        ContextMenuHelper.ContextMenuListener, ContextMenuHelper.ContextItemCallback
{
    /**
     * Its onReceive takes no action for any intent it is given.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings each playlist item's cache entry into line with the files on disk and with what the
     * audio service is doing, then redraws the list if any entry changed. startPlaylistCacheTask
     * starts it after the cache service binds and whenever the playlist view is rebuilt,
     * cancelling the previous run first; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            // Stays false unless some entry is changed below, so an unchanged cache costs no list
            // redraw; it is also the result when the playlist or the cache service is null.
            boolean refreshNeeded = false;
            if (playlist != null && audioCacheService != null)
            {
                // Both settings are read once, so every item in one scan is judged by the same
                // values.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the scan also writes playing, streaming, paused
                // and stopped states; without it, the second branch only reconciles cached files.
                if (audioService != null)
                {
                    // isCurrentlyPlaying is true only when the service holds this same playlist;
                    // otherwise the current item is AudioItem.empty(). Because the checks at 128
                    // and 137 also test isCurrentlyPlaying, no item of this playlist is then taken
                    // as the one playing.
                    boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentPlaylistItem = isCurrentlyPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop or from
                    // a newer task ends the scan between items rather than after the whole list.
                    for (int i = 0; i < count && isCancelled() == false; ++i)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String playlistItemUrl = playlistItem.uri;
                            boolean isItemCurrentlyPlaying = playlistItem.isSameAs(currentPlaylistItem);

                            // An item without a cache entry skips the reconciling steps, but it
                            // may still get its playback state written at 137 if it is the
                            // service's current item.
                            if (audioCacheService.hasEntry(playlistItemUrl))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(playlistItemUrl);
                                // An entry marked cached loses that mark when caching is turned
                                // off or its file no longer exists. For example, with caching
                                // disabled, every cached entry met in the scan is cleared and the
                                // list is redrawn.
                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && cacheFileExists(playlistItemUrl)))
                                    {
                                        // cached file is gone or caching is off
                                        audioCacheService.setInCache(playlistItemUrl, false);
                                        refreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && cacheFileExists(playlistItemUrl))
                                    {
                                        audioCacheService.setInCache(playlistItemUrl, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(playlistItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a queued item is sent back to the
                                // download queue only if it is remote and not a live stream; local
                                // items and live streams stay QUEUED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                                    {
                                        // requeue
                                        audioCacheService.download(playlistItem.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentlyPlaying || !isItemCurrentlyPlaying))
                                {
                                    // mark as stopped
                                    audioCacheService.setState(playlistItemUrl, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            // The service's current item gets its state rewritten on every scan,
                            // so its row follows the live player whether or not it has a cache
                            // entry.
                            if (isCurrentlyPlaying && isItemCurrentlyPlaying)
                            {
                                // currently playing playlist item
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setState(playlistItemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(playlistItemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    // currently paused playback
                                    audioCacheService.setState(playlistItemUrl, CacheItem.CacheState.PAUSED);
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
                else
                {
                    // Applies the same cache rules as 97 and 106 without the playback checks. Each
                    // continue marks a case that needs no change, so reaching 200 means an entry
                    // was written.
                    int count = playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; ++i)
                    {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String playlistItemUrl = playlistItem.uri;
                            if (audioCacheService.hasEntry(playlistItemUrl))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(playlistItemUrl);
                                if (cacheItem.cached)
                                {
                                    if (cacheEnabled && cacheFileExists(playlistItemUrl))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setInCache(playlistItemUrl, false);
                                }
                                else
                                {
                                    // Only a DOWNLOADED entry that is not yet cached needs work
                                    // here; every other state is left as it is.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && cacheFileExists(playlistItemUrl))
                                    {
                                        audioCacheService.setInCache(playlistItemUrl, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(playlistItemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            // The boxed flag is handed to onPostExecute on the main thread.
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled run, or one that changed nothing, leaves the list alone; otherwise the
            // whole adapter is redrawn, since any row may have changed.
            if (isCancelled() == false && result.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private static boolean firstRun = true;

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityHelper preferenceHelper = new ActivityHelper();

    /**
     * Last text given to setStatusText, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether to overwrite it, and it is saved and
     * restored with the instance state.
     */
    private String           statusText;

    @Override
    protected final boolean isHelperEnabled()
    {
        return preferenceHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isRootActivity()
    {
        return false;
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio113948_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty, and the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one scan is tracked: startPlaylistCacheTask cancels the old task before storing a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask       cacheSyncTask;
    /**
     * Set when dialog 2 is created; onPrepareDialog fills its text views and onSaveInstanceState
     * reads its scroll view position.
     */
    private View                trackInfoView;
    int                         trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo and read by onPrepareDialog, where a null
     * or empty value hides that section; all of them survive recreation through the saved instance
     * state.
     */
    String                      trackInfoTitle;
    String                      trackInfoAlbum;
    String                      trackInfoArtist;
    String                      trackInfoYear;
    String                      trackInfoShoutcast;
    String                      trackInfoDescription;

    /**
     * Item whose info is being fetched. It is parcelled into the saved state, and a non-null value
     * after recreation makes onCreate treat track info as pending.
     */
    AudioItem                   pendingTrackInfoItem;
    /**
     * The fetch in progress. It is cancelled in onDestroy and when the progress dialog is
     * cancelled, and cleared by showTrackInfo before a result is shown.
     */
    TrackInfoTask               trackInfoTask;
    /**
     * isValidInfoUrl treats a URL equal to this value as invalid; it is kept across recreation
     * under the LastBad7Html key.
     */
    volatile String             lastInvalidHtml;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Assigned in onCreate. Several methods call recyclerView.getAdapter() without a null check,
     * so it must be set before a service connects or a broadcast arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu ran with needRefreshAction set; startRefreshProgress
     * and stopRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can start it
     * once the refresh item is there; it is saved with the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * The activity's copy of the playlist. onServiceConnected can swap it for the service's own
     * instance, and PlaylistManagerReceiver for the manager's result.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the track arrays can be expanded. It selects
     * the load, expand and save path over building the playlist directly, and onRestart and onStop
     * act only when it is set.
     */
    private boolean playlistExpandable;
    private TrackInfoLoader pendingLoader;

    /**
     * Passed to TrackLabels.getLabel to build a share text when the track itself gave none.
     */
    int selectedIndex = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track index of a sound request waiting
     * on a permission. Both are -1 when nothing is pending, and they are always reset together.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * True while the track info dialog is up; onCreate uses the restored value to pass a zero max
     * age to loadPlaylist instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;
    /**
     * Reassigned on every start from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType audioSource = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new status message replaces the text of the previous one.
     */
    private Toast statusToast = null;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private int toolbarBackgroundColor;
    /**
     * Starting color values, used until applyControlColors derives them from the theme or from a
     * given status color.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Together these keep onStart from binding the audio service twice, and let onStop unbind a
     * binding whose connection has not yet called back.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;

    /**
     * Each flag gates both its context menu item and the matching branch of onContextItemSelected;
     * the ringtone item also needs hasTelephony.
     */
    private boolean      ringtoneAllowed = false;
    private boolean      notificationAllowed = false;
    private boolean      alarmAllowed = false;

    /**
     * These gate the share action in the options menu and the share item in the context menu.
     */
    private boolean         shareAllowed = true;
    private boolean         shareActionAllowed = true;

    /**
     * Flipped by each blink tick to alternate the current-time label between shown and hidden.
     */
    private boolean              timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private final Handler        handler = new Handler();
    private int                  displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is consumed once, by whichever
     * of onServiceConnected and updatePlaylistView first sees both a playlist and the service.
     */
    private int                 autoPlayTrackIndex = -1;

    /**
     * Receives the audio service's local broadcasts while the activity is started; it is
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Events from a service playing some other playlist must not change this screen's
            // controls or rows.
            if (isCurrentPlaylist() == false)
            {
                // ignore player events for other playlists
                return;
            }

            if ("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // AudioService.PlaybackState.valueOf throws if the extra is missing or names no
                // constant.
                String stateString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing resets the seek bar and time to zero and shows the service's
                    // now-playing text.
                    case Preparing:
                        if (audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        showPlayingState(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // updatePlaybackControls rereads duration and position and, while the service
                    // plays, restarts the one-second progressUpdater.
                    case Playing:
                        updatePlaybackControls();
                        showPlayingState(true);
                        stopBlinking();
                        break;

                    // A stop blanks the title unless it already shows the no_track string.
                    case Stopped:
                        resetProgress();
                        showPlayingState(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;

                    // Paused playback makes the current time blink until the next state change
                    // stops it.
                    case Paused:
                        showPlayingState(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row badges follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing, and it drives both the
                    // seek bar and the time label, in the same way progressUpdater does.
                    int pos = intent.getIntExtra("com.dalvitix.dev3.englishaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped is blanked unless the title shows no_track. Example: stopped, title
                // "Track A", new text "Track B" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's result and error broadcasts; both branches take no
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the results of the load, expand and save requests sent to
     * Audio113948_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlist was loaded by the playlist manager
                boolean isCurrentPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle come from the saved preferences and overwrite whatever the
                // loaded playlist carried, so the user's choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the loaded playlist through a static field; null leaves
                // the screen unchanged.
                Playlist loadedPlaylist = Audio113948_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setCurrentPlaylist runs before the view update, so the service's current
                    // track is carried into the new playlist first.
                    setCurrentPlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded playlist, with the modes just applied, is sent back to the
                    // manager to be saved.
                    savePlaylist();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed and a paused player resumes blinking, because the
                    // playlist that isCurrentPlaylist compares against has just been replaced.
                    updatePlaybackControls();
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // playlist was not loaded by the playlist manager
                expandPlaylist();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // playlist was expanded
                boolean isCurrentPlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Same steps as the loaded case, except that nothing is saved here, since the
                // EXPAND intent from expandPlaylist carries SAVE_AFTER_EXPANDING, and the controls
                // are not refreshed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio113948_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops whether or not a playlist was delivered.
                stopRefreshProgress();
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // playlist was saved
            }
            else if ("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PlaylistStatus.valueOf throws on a name that matches no constant; only
                // ERROR_EXPANDING changes the screen, by stopping the refresh progress.
                String statusString = intent.getStringExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    switch (PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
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

    /**
     * Connection for the bound AudioService. Besides storing the reference, it syncs the playlists
     * and runs any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The binder holds the service through serviceRef; the null checks below allow for
            // get() giving null.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Controls are brought up to date before the playlist sync, and a paused player of
            // this playlist starts the time blinking.
            updatePlaybackControls();

            if (audioService != null && isCurrentPlaylist() == true)
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist, starting at position zero without
                // auto resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // sync service playlist with activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // The requested track plays only if the service is stopped, or paused on another
                // playlist; otherwise the request is dropped. Example: paused on track 5 of this
                // playlist with AutoPlayTrack 2, nothing plays and the index is reset to -1.
                if (autoPlayTrackIndex >= 0)
                {
                    // play passed in track
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // play first track in playlist
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service, which onStart both starts and binds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // The shared 'audio_cache.dat' is selected and this activity's 'Audio113948_cache.dat'
            // is loaded through loadForMerge before the scan starts, so the scan reads the entries
            // after both calls.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadForMerge("Audio113948_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag also drops pendingLoader.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label; stopBlinking stops the timer and forces the label
     * visible, so a stop during the hidden phase does not leave it hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The chain ends when the service stops
     * playing, or when seekBar or audioService is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio113948_activity_title);

        // The music_controls stub is swapped for the music_controls layout. NO_ID leaves the
        // inflated root with the id from its own layout, which applyColors looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons found here are cached in fields, and each control sends its clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView avoid requesting a layout of itself when the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // After recreation, track info counts as pending when the dialog was showing or an item
        // was still being fetched.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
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
            if (statusText != null)
            {
                // The restored title text is pushed to the view straight away.
                setStatusText(statusText);
            }

            // The progress and refresh flags are restored, so the recreated menu shows the same
            // refresh state.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null)
        {
            // -1 means no track was requested.
            autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto play of the first track is left off; only an explicit AutoPlayTrack index plays on
        // start.
        autoPlayPending = false;

        // When the manager is idle, the activity picks how to build its playlist; when the manager
        // is busy, its result broadcast delivers the playlist instead.
        if (Audio113948_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio113948_track_types,
                    R.array.Audio113948_track_files);
            // Expandable: the saved playlist is loaded with a max age of 86400000 ms (one day), or
            // 0 while track info is shown or pending. The result arrives as PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                if (!showingTrackInfo && !trackInfoPending)
                {
                    loadPlaylist(86400000L);
                }
                else
                {
                    loadPlaylist(0L);
                }
            }
            else
            {
                // Not expandable: the playlist is built here from the four resource arrays, with
                // the saved modes and the class name as id, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Audio113948/playlist_254216_214224_113948";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
                        R.array.Audio113948_track_files,
                        R.array.Audio113948_track_titles,
                        R.array.Audio113948_track_descriptions,
                        R.array.Audio113948_track_types);
                trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                updatePlaylistView();
            }
        }
        else
        {
            // A fresh launch recomputes both flags, while a restored launch keeps the saved ones.
            // If the manager is expanding, the refresh progress shows until its broadcast stops
            // it.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio113948_track_types,
                        R.array.Audio113948_track_files);
            }
            if (Audio113948_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Rotation is recorded at creation.
            displayRotation = display.getRotation();
        }

        // -1 asks applyControlColors to derive the colors from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * With -1, the accent becomes the text color of the toolbar theme, and keeps its previous
     * value when no theme is set; any other value is used as the accent itself. The icon color is
     * the theme's inactive shade of the accent. Play, pause, prev, next, the title and both times
     * get the accent; shuffle and repeat get the icon color until their indicators are updated.
     */
    private void applyControlColors(int statusColor)
    {
        if (statusColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                // get contrasting accent color
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = statusColor;
        }

        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // get contrasting icon color
            iconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
        {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
        {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        {
            if (title != null)
            {
                title.setTextColor(accentColor);
            }
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
        {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
        {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
        {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
        {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }

    }

    /**
     * A toolbar color of -1 leaves the controls' background as it is; the status color always goes
     * on to applyControlColors.
     */
    @Override
    protected final void applyColors(int toolbarColor, int statusColor)
    {
        if (toolbarColor != -1)
        {
            toolbarBackgroundColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyControlColors(statusColor);
    }

    /**
     * Returns "audio_event": "Audio" lower-cased is "audio", then "_event" is appended.
     */
    private static String getEventCategory()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on every start, after onCreate or onRestart. Receivers are registered only when their
     * field is null, and onStop clears those fields, so each start registers one fresh set.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode is read again on each start, so a changed preference takes effect.
        audioSource = PodcastPreferences.getDefaultPlayMode(this);

        // Binding is skipped when already bound or when a bind is still in flight;
        // onServiceConnected then syncs the playlist.
        if (serviceBound == false && bindingInProgress == false)
        {
            bindingInProgress = true;
            Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so a download goes on after onStop
        // unbinds it.
        Intent cacheIntent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Controls reflect any service that is already bound; if none is, they show the no-track
        // state until the connection calls back.
        updatePlaybackControls();
    }

    /**
     * Only expandable playlists react here: ads refresh, an EXPANDED status triggers a new
     * expansion, and a SAVED status reloads the saved playlist with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio113948_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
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

        // save position
        saveListPosition();
        // onRetainCustomNonConfigurationInstance sets it again if a configuration change follows.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // Reloads the content ad into the same layout that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so no
        // save is sent while the manager is busy with one.
        if (playlistExpandable)
        {
            if (Audio113948_PlaylistManager.isSavingOrExpanding(this) == false)
            {
                savePlaylist();
            }
        }

        // Cancelling before unbinding stops a scan that would otherwise keep calling
        // audioCacheService.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // audio connection is unbound only when a bind was made. The cache connection is bound on
        // every onStart and is unbound unconditionally.
        if (serviceBound || bindingInProgress)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar ends the progressUpdater chain, and clearing trackTitleView makes the
        // next updatePlaybackControls rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and its item dropped, and the blink timer is stopped so its
        // runnable no longer touches the label.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it.
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // The pending item is written only when non-null, so the restore sees null when no fetch
        // was running.
        if (pendingTrackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastInvalidHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);

    }

    /**
     * Builds a playlist with path, modes and id but without calling addTracks, and stores it as
     * the manager's current playlist. It then sends an EXPAND intent naming the four resource
     * arrays and the JSON file, with SAVE_AFTER_EXPANDING set. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio113948_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio113948/playlist_254216_214224_113948";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Playlist expandedPlaylist = playlistExpander.build();
        Audio113948_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio113948_track_files);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio113948_track_titles);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio113948_track_descriptions);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio113948_track_types);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113948_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restarts
     * the cache scan, scrolls to the saved position and runs any pending auto play.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        // initialize recycler adapter
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio113948);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // The scan is restarted here because row cache states hold only for the playlist the
        // adapter now shows.
        startPlaylistCacheTask();

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // The position is the one saveListPosition wrote into the activity's private
            // preferences, or 0 when none was written.
            int position = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Same auto play rule as onServiceConnected. Here, unlike there, the first-track case
            // also requires a stopped service, or one paused on another playlist.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int index)
    {
        // Negative indexes are ignored; otherwise the track plays and a Play analytics event is
        // sent.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        String category = getEventCategory();
        String label = getString(R.string.Audio113948_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio113948");
    }

    /**
     * Sets the playlist's current index first, then fetches the item from the adapter; without an
     * item or a bound service, only the index changes. The play intent goes through startService
     * so the service keeps running after unbinding, and binding is redone if the connection was
     * lost.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updatePlaybackControls rewrite the title from
            // the service's now-playing text.
            trackTitleView = null;

            if (serviceBound == false)
            {
                bindingInProgress = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Preferences file holding REPEAT_MODE and PLAYLIST_MODE. Its name does not depend on the
     * activity class, so every user of this method reads the same modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev3.englishaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, and stores the name
     * with commit, which writes synchronously; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    /**
     * Shuffling the local playlist reorders it at once. The service's playlist is reshuffled only
     * when there is no local playlist or when hasSameOrder reports a different order. The mode
     * name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean differentOrder = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentOrder)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showStatusToast(message);
        }
    }

    /**
     * Preferences win: the stored name, or OFF when none is stored, goes through valueOf, which
     * throws on an unknown name. The playlist, the service and OFF serve as fallbacks only when
     * getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first completely visible row, or 0 when there is none, plus the playlist's
     * playback state name and current index; updatePlaylistView scrolls back to the stored row.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Share is forced into the action bar when allowed and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a progress request made before the menu existed
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionAllowed)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.createOptionsMenu(inflater, menu));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked submenu item follows the saved shuffle mode: SEQUENTIAL checks off, and
        // anything else checks on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem theModeItem = submenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (theModeItem != null)
                {
                    theModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                MenuItem theModeItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    // An unknown mode is shown as off.
                    default:
                    case OFF:
                        theModeItem = submenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        theModeItem = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        theModeItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                }
                if (theModeItem != null)
                {
                    theModeItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Only shows a message; the list is not scrolled.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
            }
            break;

            // handled stays false for both shuffle items, so the superclass also receives them
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null); // no new state = no update message
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null); // no new state = no update message
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, handled stays false and the
                // superclass gets the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);    // no new state = no update message
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); // no new state = no update message
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);    // no new state = no update message
                    handled = true;
                }
                break;

            case R.id.share:
            {
                String shareText = "";
                // With a track in the service, the text is "listening to" plus its title when the
                // title is other than no_track, followed by its URI if remote. Example: title
                // "Track A" and remote URI "U" give the listening_to text followed by " U".
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item supplies the text when
                    // an index is set.
                    shareText = getShareText(playlist.getCurrentItem());
                }

                // Still empty when the service track had no usable title and is not remote, or
                // when there is no track at all; the label for selectedIndex is then used.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
            }
            break;

            // Refresh saves the scroll position first, since the expanded playlist replaces the
            // adapter contents. It then asks the manager to expand again and logs two Refresh
            // events.
            case R.id.refresh:
            {
                // refresh playlist
                saveListPosition();
                expandPlaylist();
                String category = getEventCategory();
                String whichPlaylist = getString(R.string.Audio113948_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio113948");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
            }
            break;
        }

        if (!handled)
        {
            // Items not handled above go to the superclass.
            handled = super.onOptionsItemSelected(item);
        }

        return (handled);
    }

    /**
     * Starts a scan of the playlist's cache entries, in place of one still running, once the cache
     * service is bound.
     */
    private void startPlaylistCacheTask()
    {
        // Cancelling the old task first keeps two scans from writing the same entries at once.
        if (audioCacheService != null)
        {
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    private boolean isCurrentPlaylist()
    {
        // True only when the service is bound, a playlist exists and the service's playlist is the
        // same one.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Each item's group id selects the action and its item id carries the track index, which
        // onContextItemSelected reads back; an invalid index gets no menu items.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // The adapter adds the cache items, told whether this row is the service's current
            // track in this playlist.
            PlaylistAdapter.addCacheMenuItems(menu, index, item, audioCacheService, audioService, isCurrentPlaylist() && playlist.isCurrentIndex(index));

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        // The item id is the track index and the group picks the action. Every group listed is
        // reported as handled, even when its guard blocks the action.
        int index = item.getItemId();
        if (index != -1)
        {
            Intent intent = null;

            int group = item.getGroupId();
            switch (group)
            {
                // Groups 1 to 3 first need the write-settings permission and then the storage
                // permission before setRingtone runs; each step stores the pending group and
                // index.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettings(1, index);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettings(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettings(3, index);
                        }
                    }
                    handled = true;
                    break;

                // Share builds its text with getShareText, falling back to the selectedIndex
                // label, and shows a toast when no item or no playlist is found.
                case 4:
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String shareText = getShareText(audioItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // Track info: the item is stored and the progress dialog 3 is shown; its
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;

                // Download then play, for remote non-live items only. A PLAY intent with the
                // index, playlist id, manager prefix, title and a pending LOAD intent for the
                // saved playlist is wrapped in an immutable PendingIntent. It goes to the cache
                // service with the download: directly when bound, or as the AUTOPLAY_INTENT extra
                // of a DOWNLOAD intent.
                case 11:
                {
                    // play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // download the item, then play it
                            int cacheStartNotifyRequestCode = RequestCodes.next();

                            Playlist progressPlaylist = playlist;
                            String audioItemTitle = audioItem.title;

                            intent = new Intent("com.dalvitix.dev3.englishaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX", index);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);
                            if (progressPlaylist != null)
                            {
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_ID", progressPlaylist.id);
                            }
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio113948_PlaylistManager.getActionPrefix());
                            if (audioItemTitle != null && !audioItemTitle.isEmpty())
                            {
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TITLE", audioItemTitle);
                            }
                            Intent loadIntent = Audio113948_PlaylistManager.createLoadIntent(this,
                                    "Audio113948_playlist.json");
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // Each PendingIntent gets a fresh RequestCodes.next() value. An
                            // existing PendingIntent with the same request code and an equal
                            // intent would otherwise be returned with its old extras.
                            PendingIntent notifyStartingPendingIntent = PendingIntent.getService(this,
                                    cacheStartNotifyRequestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                            if (notifyStartingPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            notifyStartingPendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY_INTENT", notifyStartingPendingIntent);
                                    startService(intent);
                                }

                                String category = getEventCategory();
                                String label = getString(R.string.Audio113948_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio113948");
                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }

                handled = true;
                break;

                // Cache: queues a download of a remote, non-live item without auto play, through
                // the bound service or a DOWNLOAD intent.
                case 12:
                {
                    // cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // enqueue cache item
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else
                            {
                                intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                handled = true;
                break;

                // Cancelling needs the bound cache service; without it, nothing is done.
                case 13:
                {
                    // stop caching
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                handled = true;
                break;

                // Groups 14 and 15 both simply play the track.
                case 14:
                    playTrack(index);
                    String category = getEventCategory();
                    String label = getString(R.string.Audio113948_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113948");
                    handled = true;
                    break;

                case 15:
                    playTrack(index);
                    category = getEventCategory();
                    label = getString(R.string.Audio113948_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio113948");
                    handled = true;
                    break;

                // Pause and stop act only when this row is the service's current item in this
                // playlist.
                case 16:
                    // pause
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;

                // Play from beginning: for the current item, the player seeks to 0 and the cached
                // position is reset; for another item, only the cached position is reset, and only
                // when the cache service is bound. isPlaying then means something changed and the
                // list must be redrawn.
                case 18:
                    // play from beginning
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlaying)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            isPlaying = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // reset the cached position
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            isPlaying = true;
                        }

                        if (isPlaying)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Delete goes to the bound cache service, or as a DELETE intent when it is not
                // bound.
                case 19:
                    // delete cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.dalvitix.dev3.englishaudiobible.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        // An index of -1 or an unknown group falls through to the superclass.
        if (handled == false)
        {
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    /**
     * Records the request, then either calls setRingtone at once when storage permission is
     * granted or asks for it. The group (1 to 3) is the request code, so
     * onRequestPermissionsResult can map the answer to a sound type.
     */
    private void checkStoragePermission(int group, int index)
    {
        pendingGroupId = group;
        pendingItemId = index;

        // request permission at runtime if SDK >= 23
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the user declined before, the explanation dialog comes first; OK then requests
            // the permission, while Cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio113948.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingGroupId);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                { public void onCancel(DialogInterface dialog)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        group);
            }
        }
        else
        {
            switch (group)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared once the sound type has been handled.
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener positiveNegativeListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both OK and Cancel and tells them apart by its which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveNegativeListener)
            .setNegativeButton(android.R.string.cancel, positiveNegativeListener)
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 come from checkStoragePermission, and the track comes from
        // pendingItemId. A denied result does nothing, and the pending values are cleared for
        // every code, including codes handed to the superclass.
        switch (requestCode)
        {
            case 1:
                // set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingGroupId = -1;
        pendingItemId = -1;
    }

    private void requestWriteSettings(int group, int index)
    {
        // Stores the request and offers the system write-settings screen for this package, started
        // with request code 50; onActivityResult resumes the request from there.
        pendingGroupId = group;
        pendingItemId = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                { public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // launch settings activity
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dalvitix.dev3.englishaudiobible"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                { public void onCancel(DialogInterface dialog)
                    {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 there is no per-app write-settings permission to check, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return (canWriteSettings);
    }

    void showTrackInfo(final AudioItem originalItem, final ShoutcastMetadata trackResult)
    {
        // Clears the task fields at once, then posts the UI work to the main-thread handler: the
        // progress dialog is removed, the text fields are filled and the info dialog is shown.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            { public void run()
                {
                    removeDialog(3);

                    // The empty metadata is compared by identity; only a real result adds the
                    // stream lines.
                    if (trackResult != null && trackResult != ShoutcastMetadata.empty())
                    {
                        String sep = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0)
                        {
                            // Example: title "Track A" and song "Song B" give "Track A", two line
                            // separators, then "Song B".
                            trackInfoTitle = originalItem.title + sep + sep + trackResult.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = originalItem.title;
                        }
                        // status 0 shows offline. Any other value shows online.
                        trackInfoShoutcast = getString(trackResult.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) + sep +
                                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = originalItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections;
                    // only the title, stream and description sections can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = originalItem.description;

                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2/*trackinfo*/);

                    // The analytics label records whether the item's URI passed isValidInfoUrl.
                    if (isValidInfoUrl(originalItem.uri))
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    }
                    else
                    {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isValidInfoUrl(String html)
    {
        // Example: null gives false, and a URI equal to lastInvalidHtml gives false; any other
        // string gives true.
        boolean isValid = ((html != null) && (html.equals(lastInvalidHtml) == false));

        return (isValid);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: id 2 is the info dialog, whose inflated view is kept in trackInfoView,
        // and id 3 is the progress dialog shown while info is fetched. Other ids go to the
        // superclass.
        Dialog dialog = null;

        switch (id)
        {
            case 2:     // trackinfo
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    { public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the info dialog either way clears the flag, so a recreated
                            // activity does not treat it as showing.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    { public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3:     // gettrackinfo
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                { public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling does work only when a fetch exists; removeDialog discards the
                        // managed dialog, so the next showDialog(3) creates and prepares a new
                        // one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown, so dialog 2 is refilled from the fields and
        // dialog 3 starts a new fetch on every showing.
        super.onPrepareDialog(id, dialog);

        if (id == 2)     // trackinfo
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden together when its value is
                // null or empty, and shown with the value otherwise; the album, year, stream and
                // description sections below follow the same pattern.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved offset is restored only when the description is shown. The
                        // scroll is posted so it runs after the dialog content has been laid out.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            final ScrollView trackScrollView = scrollView;
                            scrollView.post(new Runnable()
                            { public void run()
                                {
                                    trackScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3)     // gettrackinfo
        {
            // A missing item posts the failure task and logs an error event without starting any
            // fetch.
            final AudioItem selectedItem = pendingTrackInfoItem;
            if (selectedItem == null)
            {
                if (handler != null)
                {
                    handler.post(new Audio113948TrackInfoFailedTask(this));
                }

                // record track info view attempt failure event
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // A live stream with a valid URL fetches stream metadata; an invalid URL shows the
            // info at once, with no stream lines.
            if (selectedItem.type.isLiveStream())
            {
                String url = selectedItem.uri;
                if (isValidInfoUrl(url))
                {
                    pendingTrackInfoItem = selectedItem;
                    TrackInfoLoader.ResultListener onNext7Result = new Audio113948TrackDownloadListener(this, selectedItem);
                    MetadataFetchTask trackInfoLoader = new MetadataFetchTask(onNext7Result);
                    trackInfoTask = trackInfoLoader;
                    trackInfoLoader.execute(new String[] { url });
                }
                else
                {
                    showTrackInfo(selectedItem, ShoutcastMetadata.empty());
                }
            }
            else
            {
                // Other items: assets are read through a file descriptor and everything else by
                // URI, and both report to the same callback.
                pendingTrackInfoItem = selectedItem;
                MetadataCallback onRadioInfoResult = new Audio113948TrackInfoCallback(this, selectedItem);
                if (selectedItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(onRadioInfoResult);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String path = selectedItem.uri;
                        // Example: folder "audio" and URI "1.mp3" open "audio/1.mp3"; a null or
                        // empty folder opens the URI as it is.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            path = folder + "/" + path;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the task and item are cleared and the
                        // error task is posted.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio113948TrackInfoErrorTask(this, selectedItem));
                        }
                    }
                }
                else
                {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onRadioInfoResult);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] { selectedItem.uri });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // system settings from context menu
        if (requestCode == 50)      // system settings
        {
            if (canWriteSettings())
            {
                // permission granted or not needed
                if (pendingGroupId != -1 && pendingItemId != -1)
                {
                    checkStoragePermission(pendingGroupId, pendingItemId);
                }
            }
            else
            {
                // permission denied
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as telephony; only PHONE_TYPE_NONE gives false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setRingtone(int index, int type)
    {
        // Needs mounted external storage, a playlist, a valid index and a non-live item. Ringtones
        // also need telephony, while notification and alarm sounds do not. The item, folder and
        // type go to SetRingtoneService, and each failure shows a toast, most of them naming the
        // sound type.
        boolean externalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (externalStorageAvailable)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    // don't try to save live stream
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // ringtones need a device with telephony
                        boolean can3gRingtone = hasTelephony();
                        if (can3gRingtone || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev3.englishaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        String typeName = "";

        // Throws for any type other than the three RingtoneManager constants handled; every caller
        // here passes one of those.
        switch (type)
        {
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

        return (typeName);
    }

    private String getShareText(AudioItem audioItem)
    {
        // construct the text string
        String trackText = "";
        // Builds the title with an album, artist and year suffix, then adds the URI for remote
        // items; a missing title falls back to the URI alone. The result always goes through the
        // listening_to string, so a null item still gives that string with an empty track.
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null &&
                        album.length() > 0);
                boolean hasArtist = (artist != null &&
                        artist.length() > 0);
                boolean hasYear = (year != null &&
                        year.length() > 0);

                // Example: title "T", album "A", no artist, year "Y" and remote URI "U" give "T
                // (A, Y) U"; a local item with only artist "R" gives "T (R)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    // album, artist and/or year
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        // no album
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        // only year
                        title += year;
                    }
                    title += ")";
                }

                boolean appendUrl = audioItem.isRemote();
                if (appendUrl)
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    trackText = title + audioItem.uri;
                }
                else
                {
                    trackText = title;
                }

            }
            else
            {
                String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0)
                {
                    trackText = audioItem.uri;
                }
            }
        }
        trackText = getString(R.string.listening_to, trackText);

        return (trackText);
    }

    @Override
    public void onClick(View clickedView)
    {
        // Clicks from the control bar; a null view is ignored.
        if (clickedView == null)
        {
            return;
        }

        int clickedViewId = clickedView.getId();
        if (clickedViewId == R.id.play)
        {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist.
            if (audioService != null)
            {
                // start music at current track
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev3.englishaudiobible.extra.PLAYER_TYPE", 0);

                startService(intent);

                String category = getEventCategory();
                String label = getString(R.string.Audio113948_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio113948");
            }
        }
        else if (clickedViewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (clickedViewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (clickedViewId == R.id.prev)
        {
            // When the service plays this playlist, it moves the track; otherwise only the local
            // index moves and the list redraws, with no playback started.
            if (isCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (clickedViewId == R.id.next)
        {
            if (isCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (clickedViewId == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes and shows a toast for the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (clickedViewId == R.id.indicator_repeat)
        {
            // Each click moves repeat one step: OFF to ONE_TRACK, then ALL_TRACKS, then back to
            // OFF.
            switch (getRepeatMode())
            {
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

    private void startRefreshProgress()
    {
        // Without the menu item, the request is kept in startProgressWhenReady and started by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared too, so a later menu creation does not start progress.
        startProgressWhenReady = false;
    }

    private void updatePlaybackControls()
    {
        // Looks up the seek bar again on each call, since onStop clears it. For this playlist, it
        // enables seeking, sets the max, position, times and title, restarts progressUpdater while
        // playing and installs a listener; otherwise it resets everything to the no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the cached view was dropped, no status was
                    // set yet, or it shows no_track, so an error message set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // A drag seeks only while this playlist is current; the time label follows
                        // the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                showPlayingState(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                showPlayingState(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // LOAD request for the saved JSON file with a max age; the manager replies with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.action.LOAD",
                null, this, Audio113948_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113948_playlist.json");
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev3.englishaudiobible.Audio113948.PlaylistManager.action.SAVE",
                null, this, Audio113948_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev3.englishaudiobible.PlaylistManager.extra.FILENAME", "Audio113948_playlist.json");
        // The manager takes the playlist from its static current playlist, so that field is set
        // before the SAVE intent is sent.
        Audio113948_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showPlayingState(boolean isActivePlayback)
    {
        // Playback of another playlist counts as not playing here; exactly one of play and pause
        // is visible when both buttons exist.
        if (isActivePlayback && isCurrentPlaylist() == false)
        {
            isActivePlayback = false;
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isActivePlayback)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isActivePlayback)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // Sequential restores the shuffle icon in the dim icon color; shuffle only recolors it
            // with the accent.
            switch (shuffleMode)
            {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // Active modes use the accent color, and ONE_TRACK also uses the repeat-one icon; off
            // uses the plain icon in the icon color.
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showStatusToast(String statusMessage)
    {
        // An empty or null message shows nothing.
        if (statusMessage != null && statusMessage.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(statusMessage);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String totalTimeText)
    {
        // The view is looked up on first use and cached.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String currentTimeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setStatusText(String statusContentText)
    {
        // The text is stored even when no title view exists, so updatePlaybackControls and
        // onSaveInstanceState still see it.
        statusText = statusContentText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusContentText);
        }
    }

    private void stopBlinking()
    {
        // Forcing the label visible keeps a stop during the hidden phase from leaving the time
        // hidden; nothing happens before the label has been looked up.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // true when the cache service knows the file and it exists on disk
    private boolean cacheFileExists(String path)
    {
        // A null or empty URL gives false without asking the service; the file tested is the one
        // audioCacheService.getPath gives for the URL.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    private void resetProgress()
    {
        // Resets the seek bar and current time to zero, looking up the bar again if onStop cleared
        // it.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    // hand the new playlist to the service, keeping the track it is on
    private void setCurrentPlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. When the service already has a
        // playlist, its playback state is copied onto the new one before the handover.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist no longer matches the activity's old one, it must be
                // the same playlist as the new one, or nothing is handed over; its current index
                // then carries into the new playlist. Example: index 4 no longer holds the
                // service's current item, so that item is searched for in newPlaylist by identity,
                // then by URI, and a valid result such as 6 becomes the current index.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied, so rows show the right state as soon as
                // the list redraws.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators()
    {
        // Refreshes both indicators from the saved modes.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

}
