package com.dalvitix.dev3.englishaudiobible;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the shared playlist with android.media.MediaPlayer and reports its state, position and
 * title as local broadcasts.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Position, in ms, that the next track starts from; reset to 0 by the screens. */
    public int startPosition;

    public static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    public static void onPlaylistExpanded(Playlist incomplete) { throw new UnsupportedOperationException("TODO"); }

    public String getPlayAction() { throw new UnsupportedOperationException("TODO"); }
    public String getPauseAction() { throw new UnsupportedOperationException("TODO"); }
    public String getStopAction() { throw new UnsupportedOperationException("TODO"); }
    public String getNextAction() { throw new UnsupportedOperationException("TODO"); }
    public String getPreviousAction() { throw new UnsupportedOperationException("TODO"); }

    public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }
    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    public PlaybackState getState() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPaused() { throw new UnsupportedOperationException("TODO"); }
    public boolean isStopped() { throw new UnsupportedOperationException("TODO"); }
    public boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }
    public boolean hasTrack() { throw new UnsupportedOperationException("TODO"); }
    public String getNowPlayingText() { throw new UnsupportedOperationException("TODO"); }
    public int getDuration() { throw new UnsupportedOperationException("TODO"); }
    public int getCurrentPosition() { throw new UnsupportedOperationException("TODO"); }
    public void seekTo(int position) { throw new UnsupportedOperationException("TODO"); }
    public void setAutoResume(boolean autoResume) { throw new UnsupportedOperationException("TODO"); }
    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException("TODO"); }
    public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("TODO"); }
    public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("TODO"); }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
