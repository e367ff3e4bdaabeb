package com.dalvitix.dev3.englishaudiobible;

/**
 * Shows the same track-info dialog as TrackMetadataCallback, but with artist, album and year
 * always blank.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio34210 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio34210 parm, AudioItem parm2) {
        this.owner = parm;
        this.item = parm2;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio34210.access$4500(owner);
        // Unlike TrackMetadataCallback, this runs access$4700 before the fields are set.
        Audio34210.access$4700(owner);

        // initialize
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio34210.access$4300(owner);

        owner.trackInfoShowing = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
