package com.dalvitix.dev3.englishaudiobible;

final class Audio34173$18
  implements Runnable
{
  final Audio34173 activity;
  final AudioItem item;
  
  Audio34173$18(Audio34173 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  /**
   * Fallback when the track cannot be opened: shows dialog 2 with only title and description, and
   * logs a separate analytics label.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.dismissTrackInfoState();
    this.activity.clearTrackInfoFields();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.populateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
