package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the owner's track-info fields from the retrieved metadata and then shows dialog 2.
 */
final class TrackMetadataCallback implements MetadataCallback {
    final Audio34210 owner;
    final AudioItem item;

    TrackMetadataCallback(Audio34210 parm, AudioItem parm2) {
        this.owner = parm;
        this.item = parm2;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio34210.access$4500(owner);

        // initialize
        owner.trackInfoTitle = item.title;
        // Without metadata these fields are blanked, so values from a previously shown track never
        // appear.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio34210.access$4300(owner);

        owner.trackInfoShowing = true;
        Audio34210.access$4700(owner);
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
