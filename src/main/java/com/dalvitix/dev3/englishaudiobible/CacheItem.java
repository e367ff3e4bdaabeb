/*
 * Holds one track's cache entry: a CacheState, plus the file path, cached flag and stored
 * position, all public and mutable. Each CacheState carries the string resource id of its status
 * text, with 0 meaning no text. empty returns a new object on every call, so changing one entry
 * never changes another.
 */
package com.dalvitix.dev3.englishaudiobible;

import android.content.Context;

/**
 * A track's entry in the audio cache: its state, file and stored position.
 */
public class CacheItem {
    public enum CacheState {
        NONE(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), READY(0), CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error), PLAYING(R.string.status_playing), STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused), STOPPED(0);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /** The status text shown for the state (the Episode screens' status line); empty for NONE, READY and STOPPED. */
        public String getLabel(Context context) {
            // Android resource ids are never 0, so 0 can mean "no label" without colliding with a
            // real string.
            return label != 0 ? context.getString(label) : "";
        }
    }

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
