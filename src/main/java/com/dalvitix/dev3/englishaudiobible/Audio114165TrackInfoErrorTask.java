/*
 * Fallback display for an Audio114165 item whose metadata could not be read. It closes dialog 3,
 * shows dialog 2 with only the item's title and description, and logs the AssetFileDescriptor
 * error label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114165TrackInfoErrorTask
  implements Runnable
{
  final Audio114165 owner;
  final AudioItem item;

  Audio114165TrackInfoErrorTask(Audio114165 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);


    // Same empty fields as TrackInfoMetadataCallback with null metadata; title and description
    // still come from the item.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;

    // Set before showDialog, so the flag already marks the dialog as open when it appears.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);

    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
