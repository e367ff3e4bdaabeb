package com.dalvitix.dev3.englishaudiobible;

final class MetadataShowListener implements MetadataCallback {
    final Audio26564 outer;
    final AudioItem item;

    MetadataShowListener(Audio26564 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
      outer.removeDialog(3);
      outer.setMetadataListener();
      outer.trackInfoTitle = item.title;
      // Null metadata still shows the dialog, with blank artist, album and year.
      if (md != null) {
        outer.trackInfoArtist = md.artist;
        outer.trackInfoAlbum = md.album;
        outer.trackInfoYear = md.year;
      }
      else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      // Fields are all set before setupTrackInfoDialog and showDialog(2); keep that order.
      outer.setupTrackInfoDialog();
      outer.showingTrackInfo = true;
      outer.unsetMetadataListener();
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
