/*
 * A Runnable that closes dialog 3 on its owner and fills the owner's track-info fields from the
 * item, using only its title and description and blanking the others. It then shows dialog 2 and
 * records an analytics event for this error case.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113944$18
  implements Runnable
{
  final Audio113944 owner;
  final AudioItem item;

  Audio113944$18(Audio113944 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio113944.access$4500(this.owner);
    Audio113944.access$4700(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio113944.access$4300(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
