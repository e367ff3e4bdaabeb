package com.dalvitix.dev3.englishaudiobible;

/**
 * Whether downloaded tracks are kept, and whether queued ones are fetched at once.
 */
public class CacheSettings {
    public static boolean isCacheEnabled() { throw new UnsupportedOperationException("TODO"); }
    public static boolean isAutoDownloadEnabled() { throw new UnsupportedOperationException("TODO"); }
}
