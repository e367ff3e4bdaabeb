/*
 * Plays the shared playlist one MediaPlayer at a time and reports every change to the app through
 * local broadcasts. Commands arrive as start intents in onStartCommand. play and prepare build a
 * fresh player for each track, prepareAsync leads to onPrepared, which starts playback, and
 * onCompletion advances through Playlist.next or stops. Every state change goes through setState,
 * which mirrors the state into the playlist, shows or removes the foreground notification and
 * broadcasts it. A PLAY for a playlist the service does not hold parks the id and index, sends the
 * caller's load intent, and waits for the static onPlaylistLoaded to hand the playlist over
 * through the static instance.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the shared playlist with android.media.MediaPlayer and reports its state, position and
 * title as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Receivers get these constants as strings through name() in EXTRA_STATE, so renaming a
     * constant changes what they read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, extra and broadcast name is this prefix plus a suffix; for example,
     * ACTION_PLAY is the prefix followed by "audio.action.PLAY".
     */
    private static final String PREFIX = "com.dalvitix.dev3.englishaudiobible.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Channel of the notification shown while playing. */
    private static final String CHANNEL_ID = "audio_playback";
    /** Name of the audio cache map that holds the downloaded tracks' files. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /** The running service, reached by the PlaylistManagers' static calls; set and read on the main thread. */
    private static AudioService instance;

    /** Position, in ms, that the next prepared track starts from; then reset to 0. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track in the player; null when stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** Whether the player has prepared its track, so duration and position are valid. */
    private boolean prepared;
    /** Whether the player's track comes from the network rather than a bundled or cached file. */
    private boolean streaming;
    /** Whether a newly handed playlist that was playing resumes playing by itself. */
    private boolean autoResume;
    /**
     * Taken from each PLAY's EXTRA_PLAYER_TYPE; when the extra is absent, the previous value
     * stays. It is echoed in every state broadcast.
     */
    int playerType;
    /** Id of the playlist that a PLAY waits for, and the index it plays then; null when none waits. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;

    /**
     * Called by a PlaylistManager after a fresh load: a service that waits for this playlist adopts
     * it and plays the waiting index.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper means pendingPlaylistId and playlist are touched only on the
        // main thread, where onStartCommand and the player callbacks also run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A load is ignored when its id differs from the waiting id, when nothing waits
                // any more, or when the service is already destroyed.
                if (service != null && service.pendingPlaylistId != null && loaded != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // The wait is cleared before play, so a second delivery of the same playlist
                    // does not start it again.
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager before an expanded playlist replaces the incomplete one: the
     * service lets go of the incomplete one, so the screen hands it the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist incomplete) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // The check compares objects, not ids, so only that exact incomplete object is
                // dropped. While playlist is null, NEXT and PREVIOUS do nothing and a finished
                // track stops the service.
                if (service != null && service.playlist == incomplete) {
                    service.playlist = null;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the screen's playlist; the track in the player plays on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Playback restarts only when all of these hold: autoResume is on, the handed playlist was
        // last recorded as Playing (setState writes playlist.playbackState), and this service is
        // stopped. For example, a playlist recorded as Playing at index 3 reaches a stopped
        // service, which then prepares index 3 from startPosition.
        if (autoResume && playlist != null && playlist.playbackState == PlaybackState.Playing && isStopped()) {
            play(playlist.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // streaming keeps its value from the last prepare, so it is reported only while a player
        // exists.
        return player != null && streaming;
    }

    public boolean hasTrack() {
        return prepared;
    }

    /** The current track's title; empty when stopped. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The track's duration in ms, -1 when unknown. */
    public int getDuration() {
        // A MediaPlayer gives a valid duration and position only after onPrepared, so -1 is
        // returned until then.
        return prepared ? player.getDuration() : -1;
    }

    /** The position in the track in ms, -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Before prepare, the seek is dropped without a broadcast. The broadcast carries the
            // requested position, not the place where the player lands.
            player.seekTo(position);
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first so the static PlaylistManager callbacks can reach this service. On
        // Android O and later, the channel must exist before startForeground uses CHANNEL_ID.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, returned below, means the system does not recreate the service after
        // killing it, so each intent here comes from a start call.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // A PLAY without an index plays track 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY without an id, or with the id of the playlist already held, plays from the
            // held playlist. Only a different id waits for a load.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: have its PlaylistManager load it; onPlaylistLoaded plays on.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                // The PendingIntent comes from the caller. Sending it is how the right
                // PlaylistManager is asked to load the playlist; onPlaylistLoaded then finishes
                // the PLAY.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // When the load cannot be sent, the wait is dropped and the error message
                    // names the title that the PLAY carried.
                    pendingPlaylistId = null;
                    sendError(getString(R.string.unable_to_play, intent.getStringExtra(EXTRA_TITLE)));
                }
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing is ignored, so the track still starts when onPrepared runs.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // When next reports no move, nothing changes and the current track plays on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // prepare always runs after previous, so the track it lands on starts from its
                // beginning, even if it is the track already playing.
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before instance is cleared, so no static callback sees a
        // destroyed service that still holds a player.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is used once: the first track prepared after it is set starts there, then
        // it resets to 0. A value of 0 or less starts at the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Advances by the repeat mode, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply the repeat mode. A false result ends playback through
        // stop, which also broadcasts Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards and only fail's stop runs.
        return true;
    }

    /** Plays the track at index of the playlist; resumes it when paused on it. */
    private void play(int index) {
        // Without a playlist, or with an index out of range, the PLAY does nothing and broadcasts
        // nothing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The index is set before the same-track check, so the playlist points at index even when
        // the track only resumes.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // If this track (same uri and type) is already Preparing or Playing, nothing restarts. If
        // it is Paused, it resumes where it paused. A different track, or a stopped service, goes
        // to prepare. Two indexes holding the same uri count as the same track here.
        if (state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /** Opens the item in a new player and prepares it; onPrepared starts it. */
    private void prepare(AudioItem item) {
        // Each track gets a new player. releasePlayer also clears prepared, so duration and
        // position read -1 until the new track's onPrepared.
        releasePlayer();
        // currentItem is set before the source is opened, so fail's message can name this track.
        currentItem = item;
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is folder/uri when the folder is non-empty and uri alone
                // otherwise; for example, folder "genesis" and uri "01.mp3" give "genesis/01.mp3".
                // openFd works only for assets stored uncompressed in the APK.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    // The descriptor can be closed once setDataSource returns, because the player
                    // keeps what it needs.
                    afd.close();
                }
                streaming = false;
            }
            else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
                // Every non-asset type plays from the cached file when the cache map marks its uri
                // cached; otherwise it streams the uri itself. For example, a cached REMOTE track
                // plays from cache.getPath(uri) with streaming false.
                streaming = cache == null || !cache.getItem(item.uri).cached;
                player.setDataSource(streaming ? item.uri : cache.getPath(item.uri));
            }
        }
        catch (IOException | IllegalArgumentException | SecurityException e) {
            // When the source cannot be set, fail stops playback and reports the error, and no
            // Preparing state is ever broadcast for this track.
            fail();
            return;
        }
        // Preparing is broadcast before prepareAsync, so screens show the new track before it can
        // start. setState keeps the existing notification through Preparing.
        setState(PlaybackState.Preparing);
        // prepare relies on playlist being non-null, which every caller checks first. The index
        // sent is the one that play, NEXT or PREVIOUS set just before.
        send(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        sendNowPlayingText();
        player.prepareAsync();
    }

    /** Stops playing and lets the service end once no screen is bound. */
    private void stop() {
        // The item is cleared before the state changes, so the Stopped broadcast carries a null
        // item and the now-playing text that follows is empty.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        stopSelf();
    }

    /** Stops after the current track could not be played, and reports it. */
    private void fail() {
        // The message is built before stop, because stop clears currentItem and the title would
        // then read as empty.
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        sendError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there is no player to release.
        prepared = false;
    }

    /** Records the state in the service and the playlist, shows or drops the notification and reports it. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Playing calls startForeground with the notification, while Paused and Stopped remove it
        // with stopForeground(true). Preparing keeps what is shown, so the notification stays up
        // between tracks.
        if (newState == PlaybackState.Playing) {
            showNotification();
        }
        else if (newState != PlaybackState.Preparing) {
            stopForeground(true);
        }
        // The extra carries the current AudioItem as a Parcelable, or null once stopped.
        send(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /**
     * Puts the service in the foreground with a notification showing the title. Tapping it opens
     * the playlist's screen (activityClassName, else the screen its id names) at the current track,
     * whose index goes under the name the screens read from their launch intent.
     */
    private void showNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        // The notification opens activityClassName when it is set, else the class named by the
        // playlist's id. Without a playlist, the notification has no tap action.
        String screen = playlist == null ? null
                : playlist.activityClassName != null ? playlist.activityClassName : playlist.id;
        if (screen != null) {
            Intent open = new Intent().setClassName(this, screen)
                    .putExtra("TRACK_INDEX", playlist.getCurrentIndex())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras, so the tap always carries the latest track index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .build();
        // Starting the foreground again with the same id updates the notification rather than
        // adding a second one.
        startForeground(R.id.audio_playback_notification, notification);
    }

    private void sendNowPlayingText() {
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void sendError(String message) {
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void send(Intent intent) {
        // Every category in an Intent must appear in a receiver's filter, so only filters that
        // list CATEGORY_DEFAULT get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
