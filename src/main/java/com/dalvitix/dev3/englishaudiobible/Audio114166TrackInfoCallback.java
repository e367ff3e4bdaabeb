/*
 * Handles the end of a metadata lookup for an Audio114166 item. It closes progress dialog 3 and
 * clears mTrackInfoTask and mGettingTrackInfoItem. It then writes the item's title and description
 * and the metadata's artist, album and year into the activity's mTrackInfo fields before showing
 * dialog 2. The analytics label records that the values came from metadata.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio114166TrackInfoCallback
  implements MetadataCallback
{
  final Audio114166 owner;
  final AudioItem item;

  Audio114166TrackInfoCallback(Audio114166 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata){
      // Dialog 3 is removed before dialog 2 is shown.
      owner.removeDialog(3);
      // Fields are reset first so that no values from a previously shown item remain.
      // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
      owner.mTrackInfoTask = null;
      owner.mGettingTrackInfoItem = null;
      
      owner.mTrackInfoTitle = item.title;
      
      if (metadata != null)
      {
          // Values are copied as given, so a null artist, album or year inside the metadata stays
          // null.
          owner.mTrackInfoArtist = metadata.artist;
          owner.mTrackInfoAlbum = metadata.album;
          owner.mTrackInfoYear = metadata.year;
      }
      else
      {
          // A null metadata result still shows the dialog, with these fields blank.
          owner.mTrackInfoArtist = "";
          owner.mTrackInfoAlbum = "";
          owner.mTrackInfoYear = "";
      }
      
      owner.mTrackInfoShoutcast = "";
      owner.mTrackInfoDescription = item.description;
      
      owner.mShowingTrackInfo = true;
      // All fields are filled before this call and showDialog, so the dialog shows them.
      owner.showDialog(2);
      
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
