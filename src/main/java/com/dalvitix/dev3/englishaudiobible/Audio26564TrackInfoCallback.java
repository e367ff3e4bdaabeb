/*
 * Turns a metadata read into the track info dialog on Audio26564. After dialog 3 is removed and
 * trackInfoTask and gettingTrackInfoItem are cleared, the item's title and description plus any
 * metadata fields are copied into the activity. Then showingTrackInfo is set, dialog 2 is opened
 * and the event is logged.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26564TrackInfoCallback implements MetadataCallback {
    final Audio26564 outer;
    final AudioItem item;

    Audio26564TrackInfoCallback(Audio26564 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
      outer.removeDialog(3);
      // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
      outer.trackInfoTask = null;
      outer.gettingTrackInfoItem = null;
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
      // Always blank here; only artist, album and year vary with the metadata.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
