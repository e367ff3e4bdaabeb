/*
 * Completes a metadata read for Audio26563. It closes dialog 3, clears infoTask and
 * pendingAudioItem, and writes the title, artist, album, year, shoutcast and description fields
 * from the item and the metadata. Then it sets showingTrackInfo, opens dialog 2 and logs the
 * event.
 */
package com.dalvitix.dev3.englishaudiobible;

  /**
   * Fills every track-info field before showDialog(2), so the dialog reads the values for this
   * item. Null metadata leaves artist, album and year blank.
   */
  final class Audio26563TrackInfoCallback implements MetadataCallback {

    final Audio26563 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
      owner.removeDialog(3);
      // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
      owner.infoTask = null;
      owner.pendingAudioItem = null;
      // Title and description always come from the item, never from the metadata.
      owner.trackInfoTitle = item.title;
      if (trackmetadata == null) {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      } else {
        owner.trackInfoArtist = trackmetadata.artist;
        owner.trackInfoAlbum = trackmetadata.album;
        owner.trackInfoYear = trackmetadata.year;
      }
      // Always blank on this path.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio26563TrackInfoCallback(Audio26563 audio, AudioItem audioitem) {
      owner = audio;
      item = audioitem;
    }
  }
