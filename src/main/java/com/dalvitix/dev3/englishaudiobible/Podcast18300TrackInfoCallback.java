/*
 * Takes a TrackMetadata lookup result for one AudioItem on the Podcast18300 screen, whose fields
 * are named trackTitle, trackArtist and so on. It clears trackInfoTask and gettingTrackItem, sets
 * every track field, and only then marks track info as showing and opens dialog 2.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18300TrackInfoCallback implements MetadataCallback
{
  final Podcast18300 podcast;
  final AudioItem item;

  Podcast18300TrackInfoCallback(Podcast18300 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.podcast.removeDialog(3);
    // The lookup is over, so it is no longer pending.
    this.podcast.trackInfoTask = null;
    this.podcast.gettingTrackItem = null;
    // Taken from the item even when the metadata carries its own values.
    this.podcast.trackTitle = this.item.title;
    // A null result still shows the dialog; artist, album and year are cleared so a previous
    // track's values are not shown.
    if (metadata != null)
    {
      this.podcast.trackArtist = metadata.artist;
      this.podcast.trackAlbum = metadata.album;
      this.podcast.trackYear = metadata.year;
    }
    else
    {
      this.podcast.trackArtist = "";
      this.podcast.trackAlbum = "";
      this.podcast.trackYear = "";
    }
    // Cleared whether or not metadata arrived.
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
