package com.dalvitix.dev3.englishaudiobible;

final class Audio113950$17 implements MetadataCallback {
  final Audio113950 audio;
  final AudioItem item;

  Audio113950$17(final Audio113950 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    audio.removeDialog(3);
    Audio113950.access$4500(audio);

    audio.trackInfoTitle = item.title;
    // Without metadata, artist, album and year are blanked so values from an earlier track are not
    // shown.
    if (metadata != null) {
      audio.trackInfoArtist = metadata.artist;
      audio.trackInfoAlbum = metadata.album;
      audio.trackInfoYear = metadata.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    Audio113950.access$4300(audio);
    audio.showingTrackInfo = true;
    Audio113950.access$4700(audio);
    audio.showDialog(2);
    // The label records that the info came from metadata.
    com.dalvitix.dev3.englishaudiobible.Analytics.
        trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
