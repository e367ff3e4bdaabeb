/*
 * Applies a metadata lookup result for one item to Audio113950. onMetadata removes dialog 3 and
 * clears pendingTask and pendingItem. It fills title and description from the item and artist,
 * album and year from the metadata, blanks the shoutcast field, sets showingTrackInfo and opens
 * dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113950TrackInfoCallback implements MetadataCallback {
  final Audio113950 audio;
  final AudioItem item;

  Audio113950TrackInfoCallback(final Audio113950 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata metadata) {
    audio.removeDialog(3);
    // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
    audio.pendingTask = null;
    audio.pendingItem = null;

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

    // Every field is assigned before this flag and showDialog(2), so the dialog shows only this
    // item's values.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    // The label records that the info came from metadata.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
