/*
 * Runnable that replaces dialog 3 with dialog 2, filling the owner's track info from the item's
 * title and description alone.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * This uses the same fields as the metadata path, but artist, album and year are always empty. It
 * is logged as the AssetFileDescriptor error case.
 */
final class Audio34201TrackInfoErrorTask implements Runnable {
   Audio34201TrackInfoErrorTask(Audio34201 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The scroll offset restarts at 0 as on the metadata path, so each display starts from the
      // same position.
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   final Audio34201 audio;
   final AudioItem item;
}
