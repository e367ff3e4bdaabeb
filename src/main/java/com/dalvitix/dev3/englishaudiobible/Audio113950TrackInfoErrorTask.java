/*
 * Runnable fallback that closes dialog 3 and opens dialog 2 with track info taken from the item
 * alone. It then logs an analytics event labelled as an AssetFileDescriptor error, and it leaves
 * the activity's pending task and item untouched.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio113950TrackInfoErrorTask implements Runnable {
  final Audio113950 audio;
  final AudioItem item;

  Audio113950TrackInfoErrorTask(final Audio113950 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Shows only the item's title and description. Every other field is blanked so values from an
   * earlier track are not shown.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
