/*
 * Failure branch of a track info lookup on the Podcast18300 screen, built with one AudioItem. When
 * run, it fills the screen's track fields from that item alone, sets showingTrackInfo, opens
 * dialog 2 and logs an Analytics label that marks the error branch.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Podcast18300TrackInfoErrorTask
  implements Runnable
{
  final Podcast18300 podcast;
  final AudioItem item;

  Podcast18300TrackInfoErrorTask(Podcast18300 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  /**
   * Error fallback: shows the same track info as the metadata callback, with only title and
   * description filled and the other fields cleared.
   */
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.trackTitle = this.item.title;
    this.podcast.trackArtist = "";
    this.podcast.trackAlbum = "";
    this.podcast.trackYear = "";
    this.podcast.trackShoutcast = "";
    this.podcast.trackDescription = this.item.description;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
    Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
