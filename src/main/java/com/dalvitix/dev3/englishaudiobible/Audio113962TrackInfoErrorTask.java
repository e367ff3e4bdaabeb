/*
 * Runnable for the error path of an Audio113962 lookup: it closes dialog 3, keeps only the item's
 * title and description, opens dialog 2 and logs the Error (AssetFileDescriptor) label.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Same track info display as Audio113962TrackInfoCallback, but every metadata field is blanked.
 */
final class Audio113962TrackInfoErrorTask implements Runnable {
    final Audio113962 activity;
    final AudioItem item;

    Audio113962TrackInfoErrorTask(Audio113962 owner, AudioItem ai) {
        this.activity = owner;
        this.item = ai;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        String str = "";
        this.activity.trackArtist = str;
        this.activity.trackInfoAlbum = str;
        this.activity.trackYear = str;
        this.activity.trackShoutcast = str;
        this.activity.trackDescription = this.item.description;
        // Raised before showDialog(2), in the same order as the metadata callback.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
