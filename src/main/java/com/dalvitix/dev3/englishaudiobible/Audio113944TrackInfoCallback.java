/*
 * Turns a metadata lookup result for one item into the owner's track info state. It closes dialog
 * 3 and clears the owner's pending lookup task and item. It then fills title, artist, album, year,
 * shoutcast and description, sets showingTrackInfo, opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the owner's track info fields for item from a metadata lookup, then shows dialog 2.
 */
final class Audio113944TrackInfoCallback
  implements MetadataCallback
{
  final Audio113944 owner;
  final AudioItem item;

  Audio113944TrackInfoCallback(Audio113944 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.owner.removeDialog(3);
    // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
    this.owner.trackInfoTask = null;
    this.owner.gettingTrackItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so a previous
    // track's values don't remain.
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    // Opened last, so the dialog finds every field already assigned.
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
