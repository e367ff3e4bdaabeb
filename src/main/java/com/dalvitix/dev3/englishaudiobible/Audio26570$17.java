package com.dalvitix.dev3.englishaudiobible;

final class Audio26570$17 implements MetadataCallback {
  final Audio26570 outer;
  final AudioItem item;

  Audio26570$17(Audio26570 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    // Dialog 3 is removed before the track-info dialog, 2, is shown at the end.
    outer.removeDialog(3);

    // Initialize strings
    Audio26570.resetTrackInfo(outer);

    outer.trackInfoTitle = item.title;

    // Without metadata, the fields become empty strings rather than null.
    if (metadata != null) {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }

    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    Audio26570.fillTrackInfoViews(outer);

    // The flag is set before refreshing so that the refresh sees the track info as showing.
    outer.showingTrackInfo = true;
    Audio26570.refreshTrackInfoText(outer);

    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
