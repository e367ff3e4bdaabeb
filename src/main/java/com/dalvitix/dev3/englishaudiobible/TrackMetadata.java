package com.dalvitix.dev3.englishaudiobible;

/**
 * A file's tags.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
