/*
 * Runnable fallback that shows track info built from the item alone. It closes dialog 3, takes the
 * title and description from the item, marks the info as showing, opens dialog 2 and logs an
 * analytics event labelled as an AssetFileDescriptor error.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113947TrackInfoErrorTask implements Runnable {
    final Audio113947 activity;
    final AudioItem item;

    Audio113947TrackInfoErrorTask(final Audio113947 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Artist, album, year and shoutcast are always empty.
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
