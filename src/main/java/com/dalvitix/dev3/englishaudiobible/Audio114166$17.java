package com.dalvitix.dev3.englishaudiobible;

final class Audio114166$17
  implements MetadataCallback
{
  final Audio114166 owner;
  final AudioItem item;

  Audio114166$17(Audio114166 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadataRetrieved(TrackMetadata metadata){
      // Dialog 3 is removed before dialog 2 is shown.
      owner.removeDialog(3);
      // Fields are reset first so that no values from a previously shown item remain.
      owner.resetTrackInfo();
      
      owner.trackInfoTitle = item.title;
      
      if (metadata != null)
      {
          owner.trackInfoArtist = metadata.artist;
          owner.trackInfoAlbum = metadata.album;
          owner.trackInfoYear = metadata.year;
      }
      else
      {
          // A null metadata result still shows the dialog, with these fields blank.
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
      }
      
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
      // All fields are filled before this call and showDialog, so the dialog shows them.
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
      
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
