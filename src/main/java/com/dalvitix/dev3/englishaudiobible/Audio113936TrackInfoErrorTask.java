/*
 * Runnable that closes dialog 3 and then shows dialog 2 for one Audio113936 item from its title
 * and description alone, logging the Error (AssetFileDescriptor) label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113936TrackInfoErrorTask implements Runnable {
    final Audio113936 activity;
    final AudioItem item;

    Audio113936TrackInfoErrorTask(final Audio113936 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // Blanked so an earlier track's artist, album, year and Shoutcast values never appear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
