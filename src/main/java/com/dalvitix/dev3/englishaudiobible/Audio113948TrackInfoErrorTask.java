/*
 * Runnable that removes dialog 3 and writes the track info fields from the item, with artist,
 * album, year and shoutcast blank. It sets showingTrackInfo before opening dialog 2, then logs an
 * AssetFileDescriptor error event.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * Fallback when track info fails. Shows the item's own title and description, with blank metadata
 * fields.
 */
final class Audio113948TrackInfoErrorTask implements Runnable
{
  final Audio113948 owner;
  final AudioItem item;
  Audio113948TrackInfoErrorTask(Audio113948 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
