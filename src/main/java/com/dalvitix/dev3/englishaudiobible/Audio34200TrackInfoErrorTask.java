/*
 * Shows item-only track info on an Audio34200 screen when a lookup could not produce metadata. It
 * closes progress dialog 3, opens dialog 2 at the top and logs the error label for analytics.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34200TrackInfoErrorTask implements Runnable {

    final Audio34200 activity;
    final AudioItem item;

    Audio34200TrackInfoErrorTask(Audio34200 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the same fields as Audio34200TrackInfoCallback does with null metadata, so the dialog shows
     * only the item's title and description.
     */
    @Override
    public final void run() {
        // Unlike Audio34200TrackInfoCallback, this leaves trackInfoTask and gettingTrackItem as
        // they are.
        activity.removeDialog(3);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }

}
