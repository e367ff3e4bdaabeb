package com.dalvitix.dev3.englishaudiobible;

/**
 * This uses the same fields as the metadata path, but artist, album and year are always empty. It
 * is logged as the AssetFileDescriptor error case.
 */
final class Audio34201$18 implements Runnable {
   Audio34201$18(Audio34201 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio34201.access$4500(this.audio);
      Audio34201.access$4700(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio34201.access$4300(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   final Audio34201 audio;
   final AudioItem item;
}
