package com.dalvitix.dev3.englishaudiobible;

/**
 * The audio cache's entries by track uri. Shared between services through
 * AudioCacheService.putCacheMap, so it is thread-safe.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String filename, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = null; // TODO

    public volatile TrackInfoLoader.StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) { throw new UnsupportedOperationException("TODO"); }
    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("TODO"); }
    public boolean contains(String key) { throw new UnsupportedOperationException("TODO"); }
    public CacheItem getItem(String key) { throw new UnsupportedOperationException("TODO"); }
    public boolean hasPath(String key) { throw new UnsupportedOperationException("TODO"); }
    public String getPath(String key) { throw new UnsupportedOperationException("TODO"); }
    public void setPath(String key, String path) { throw new UnsupportedOperationException("TODO"); }
    public String createTempPath(String key) { throw new UnsupportedOperationException("TODO"); }
    public String getDirectory() { throw new UnsupportedOperationException("TODO"); }
    public CacheItem.CacheState getState(String key) { throw new UnsupportedOperationException("TODO"); }
    public void setState(String key, CacheItem.CacheState state) { throw new UnsupportedOperationException("TODO"); }
    public int getProgress(String key) { throw new UnsupportedOperationException("TODO"); }
    public void setProgress(String key, int progress) { throw new UnsupportedOperationException("TODO"); }
    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) { throw new UnsupportedOperationException("TODO"); }
    public void setInCache(String key, boolean inCache) { throw new UnsupportedOperationException("TODO"); }
}
