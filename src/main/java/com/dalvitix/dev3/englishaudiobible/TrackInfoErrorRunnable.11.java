/*
 * Fills the outer Audio26564 object's track-info fields with the item's title and description and
 * blanks the rest, removes dialog 3 and shows dialog 2, then records an analytics event for the
 * error case.
 */
package com.dalvitix.dev3.englishaudiobible;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio26564 outer;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio26564 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.setMetadataListener();
      outer.unsetMetadataListener();
      outer.trackInfoTitle = item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.setupTrackInfoDialog();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
