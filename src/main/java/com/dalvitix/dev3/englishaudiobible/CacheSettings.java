/*
 * Answers both cache questions with constants that are always true, so every caller that checks
 * them takes the caching and auto-download path.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Whether downloaded tracks are kept, and whether queued ones are fetched at once. The app has no
 * setting for either: it always caches downloads and always fetches queued ones.
 */
public class CacheSettings {
    /** Downloaded tracks are kept in the cache and played from there. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued tracks are downloaded when a screen finds them queued. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
