/*
 * Turns the media metadata found for one item into Audio26570's track-info fields and then shows
 * dialog 2. The item captured at construction supplies title and description, and the metadata
 * supplies artist, album and year. The shoutcast text is always blanked, and an analytics event
 * labelled MediaMetadata is logged after the dialog is requested.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26570TrackInfoCallback implements MetadataCallback {
  final Audio26570 outer;
  final AudioItem item;

  Audio26570TrackInfoCallback(Audio26570 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    // Dialog 3 is removed before the track-info dialog, 2, is shown at the end.
    outer.removeDialog(3);
    // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
    outer.trackInfoLoader = null;
    outer.pendingTrackInfoItem = null;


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


    // The flag is set before dialog 2 is shown.
    outer.showingTrackInfo = true;

    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
