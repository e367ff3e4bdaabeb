/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description with the other
 * track fields blanked, and logs an analytics event.
 */
package com.dalvitix.dev3.englishaudiobible;

final class Audio26570$18 implements Runnable {
  final Audio26570 outer;
  final AudioItem item;

  Audio26570$18(Audio26570 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);

    // Initialize strings
    Audio26570.resetTrackInfo(outer);
    Audio26570.refreshTrackInfoText(outer);

    // The fields are set after the reset and refresh, so fillTrackInfoViews shows this item's
    // values.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    Audio26570.fillTrackInfoViews(outer);

    outer.showingTrackInfo = true;

    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
