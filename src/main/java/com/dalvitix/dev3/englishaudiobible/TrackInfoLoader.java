/*
 * Lets list rows and info dialogs read a track's cached download state and stored position by key.
 * It also defines the callbacks through which state changes and stream status pages come back to
 * the screen.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * What is known of a track: its cache state and stored position, and the callbacks that report
 * them and a stream's status.
 */
public interface TrackInfoLoader {
    int getProgress(String key);

    CacheItem.CacheState getState(String key);

    interface StatusCallback {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

    /** Receives a live stream's status page. */
    interface ResultListener {
        void onResult(ShoutcastMetadata result);

        /** code -1: the page could not be read; -3: it is no status page. */
        void onError(String url, int code);
    }
}
