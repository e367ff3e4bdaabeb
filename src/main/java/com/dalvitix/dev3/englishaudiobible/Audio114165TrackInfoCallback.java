/*
 * Completes a metadata lookup for one Audio114165 item. It closes dialog 3, clears the activity's
 * pending task and item, writes the title, the description and any metadata into the shared
 * trackInfo fields, then shows dialog 2 and logs the event. With null metadata the dialog still
 * opens.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114165TrackInfoCallback
  implements MetadataCallback
{
  final Audio114165 owner;
  final AudioItem item;

  Audio114165TrackInfoCallback(Audio114165 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before any fields change or dialog 2 is shown.
    owner.removeDialog(3);

    // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
    owner.infoTask = null;
    owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // Without metadata the fields become empty strings, not null, as in TrackInfoErrorRunnable.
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
    // trackInfoShoutcast is emptied on this path whatever the metadata holds.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;


    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
