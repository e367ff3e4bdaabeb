/*
 * Completes a metadata lookup for one AudioItem on Audio114196 by showing the track info dialog.
 * It closes dialog 3 and drops pendingTask. It copies the title and description from the item and
 * the artist, album and year from the metadata, and always blanks the shoutcast field. Then it
 * clears pendingItem, sets showingTrackInfo and opens dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114196TrackInfoCallback
  implements MetadataCallback
{
  final Audio114196 audio;
  final AudioItem item;

  Audio114196TrackInfoCallback(Audio114196 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    this.audio.pendingTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // When metadata is null the dialog is still shown, with artist, album and year cleared to
    // empty strings.
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The lookup is over once the fields are set; the dialog opens scrolled to the top.
    this.audio.pendingItem = null;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(2);
    // The MediaMetadata label marks that the dialog came from this callback rather than from the
    // error task.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
