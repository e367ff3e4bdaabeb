/*
 * onMetadata first removes dialog 3 and clears trackInfoTask and pendingTrackInfoItem. It then
 * sets every track info field: title and description from the item, and artist, album and year
 * from the metadata, or blanks when the metadata is null. Only after that does it set
 * showingTrackInfo, open dialog 2 and log the MediaMetadata event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fills the track info fields from the metadata and shows dialog 2 after closing dialog 3.
 */
final class Audio113948TrackInfoCallback implements MetadataCallback
{
  final Audio113948 owner;
  final AudioItem item;

  Audio113948TrackInfoCallback(Audio113948 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    owner.removeDialog(3);
    // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
    owner.trackInfoTask = null;
    owner.pendingTrackInfoItem = null;

    owner.trackInfoTitle = item.title;

    if(metadata != null)
    {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    // Always blank on this path.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
