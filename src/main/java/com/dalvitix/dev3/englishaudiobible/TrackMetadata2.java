package com.dalvitix.dev3.englishaudiobible;

/**
 * A live stream's status, as its SHOUTcast status page 7.html gives it.
 */
public class TrackMetadata2 {
    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static TrackMetadata2 empty() { throw new UnsupportedOperationException("TODO"); }
    public static TrackMetadata2 parse(String body) { throw new UnsupportedOperationException("TODO"); }
    public String getSongTitle() { throw new UnsupportedOperationException("TODO"); }
}
