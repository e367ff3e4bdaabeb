package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the same dialog as MetadataTrackInfoCallback, but with artist, album, year and shoutcast
 * always blank.
 */
final class ErrorTrackInfoRunnable implements Runnable {

    final Audio113946 owner;
    final AudioItem item;

    ErrorTrackInfoRunnable(Audio113946 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showAudioList();
        // Here the highlight runs before the fields are set.
        owner.highlightPlayingItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setDimensionsAndFont();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
