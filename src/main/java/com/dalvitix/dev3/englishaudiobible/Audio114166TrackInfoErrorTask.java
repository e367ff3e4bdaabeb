/*
 * Fallback for an Audio114166 item whose metadata could not be read. It closes dialog 3 and fills
 * the track-info fields from the item alone, leaving the others blank. It then marks the dialog as
 * showing, opens dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114166TrackInfoErrorTask
  implements Runnable
{
  final Audio114166 owner;
  final AudioItem item;

  Audio114166TrackInfoErrorTask(Audio114166 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run(){
      owner.removeDialog(3);
      
      // Only title and description come from the item. The other fields are cleared.
      
      owner.mTrackInfoTitle = item.title;
      owner.mTrackInfoArtist = "";
      owner.mTrackInfoAlbum = "";
      owner.mTrackInfoYear = "";
      owner.mTrackInfoShoutcast = "";
      owner.mTrackInfoDescription = item.description;
      
      owner.mShowingTrackInfo = true;
      owner.showDialog(2);
      // The label differs from the metadata path, so the two cases can be told apart.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
