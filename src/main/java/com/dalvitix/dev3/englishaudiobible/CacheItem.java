package com.dalvitix.dev3.englishaudiobible;

/**
 * A track's entry in the audio cache: its state, file and stored position.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** The cached file's path, or null. */
    public String fileName;
    /** Whether the file is in the cache. */
    public boolean cached;
    /** Stored playback position, in ms. */
    public int progress;

    /** A new entry with no state, file or position. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
