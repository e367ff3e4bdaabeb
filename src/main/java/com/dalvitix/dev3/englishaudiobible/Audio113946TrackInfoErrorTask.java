/*
 * Runnable fallback for a failed track info read. It closes dialog 3, fills the track info fields
 * from the item alone, marks the info as showing, opens dialog 2 and logs an error event. Unlike
 * the callback, it leaves metadataTask and pendingAudioItem as they are.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the same dialog as Audio113946TrackInfoCallback, but with artist, album, year and shoutcast
 * always blank.
 */
final class Audio113946TrackInfoErrorTask implements Runnable {

    final Audio113946 owner;
    final AudioItem item;

    Audio113946TrackInfoErrorTask(Audio113946 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
