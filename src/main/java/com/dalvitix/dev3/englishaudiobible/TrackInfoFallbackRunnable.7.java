/*
 * Fallback for track info: closes one dialog, fills the track-info fields from the AudioItem's
 * title and description with the other fields blank, opens another dialog and logs an analytics
 * event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio34193 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio34193 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.updateTrackInfoDialog();
        // Set after updateTrackInfoDialog and before refreshTrackInfoViews, so the views show the
        // item's title and description with artist, album, year and shoutcast empty.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
