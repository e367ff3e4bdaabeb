/*
 * Turns a finished metadata lookup for one AudioItem into the track info dialog. It closes dialog
 * 3, clears the activity's pending lookup references, and copies the item's title and description
 * plus any metadata into the activity's trackInfo fields. Only then does it show dialog 2 and log
 * an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio34173TrackInfoCallback
  implements MetadataCallback
{
  final Audio34173 activity;
  final AudioItem item;
  
  Audio34173TrackInfoCallback(Audio34173 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is closed first, so it is gone before dialog 2 opens.
    this.activity.removeDialog(3);
    // The lookup is over, so it is no longer pending (onSaveInstanceState saves a pending one).
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Without metadata the fields are set to empty strings, so values from an earlier track are
    // not shown.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // This path never supplies Shoutcast text, so any earlier value is cleared.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Set before showDialog, so dialog 2 is created while showingTrackInfo is already true.
    this.activity.showingTrackInfo = true;
    // This shows the same dialog as the error path. The analytics label records that the info came
    // from media metadata.
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
