/*
 * Bridges a TrackInfoLoader lookup for one AudioItem back to Audio114202. onResult hands the
 * ShoutcastMetadata straight to outer.showTrackInfo. onError overwrites lastInvalidHtml only for
 * codes -3 and -1, so an error with any other code keeps the previously stored message.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Receives track info for one item. A result is passed to showTrackInfo; on failure only the
 * message may be kept.
 */
final class Audio114202TrackDownloadListener implements com.dalvitix.dev3.englishaudiobible.TrackInfoLoader.ResultListener {
    final Audio114202 outer;
    final com.dalvitix.dev3.englishaudiobible.AudioItem item;
    
    Audio114202TrackDownloadListener(Audio114202 outer, com.dalvitix.dev3.englishaudiobible.AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(com.dalvitix.dev3.englishaudiobible.ShoutcastMetadata result) {
        this.outer.showTrackInfo(this.item, result);
        return;
    }
    
    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Codes -3 and -1 both store the message in lastInvalidHtml. Any other code is ignored.
        if (errorCode != -3) {
            // For example, code -2 passes the first check and then lands in the empty branch, so
            // nothing is stored.
            if (errorCode != -1) {
                
            } else {
                this.outer.lastInvalidHtml = errorMessage;
            }
        } else {
            this.outer.lastInvalidHtml = errorMessage;
        }
        return;
    }
}
