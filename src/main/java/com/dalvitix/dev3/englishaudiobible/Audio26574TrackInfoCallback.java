/*
 * Completes a media metadata lookup for Audio26574. After progress dialog 3 is removed, it drops
 * pendingTask and getTrackInfoItem and fills the track-info fields, with title and description
 * from the captured item and artist, album and year from the metadata. It then resets the scroll
 * offset to 0 so the dialog opens at the top, sets showingTrackInfo and shows dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26574TrackInfoCallback
  implements MetadataCallback
{
  final Audio26574 audio;
  final AudioItem item;

  Audio26574TrackInfoCallback(Audio26574 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      // Null metadata blanks these fields so none keeps the previous track's value.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.getTrackInfoItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoScrollY = 0;
    // Every track field is set above, because dialog 2 is shown last.
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
