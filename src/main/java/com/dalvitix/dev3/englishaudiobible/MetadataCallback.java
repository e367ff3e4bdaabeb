/*
 * Declares a single method for receiving a file's TrackMetadata.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Receives a file's tags; null when it has none or could not be read.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
